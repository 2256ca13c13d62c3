package org.solmemex.removewatermark.host;

import android.content.Intent;
import android.content.pm.ResolveInfo;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplicationPackageManager;

import java.util.List;

/**
 * Host stand-in: a device's package manager resolves an intent's type from its content URI's
 * provider (Intent.resolveTypeIfNeeded), so a content URI without a type still finds the
 * activities for the provider's type. Robolectric matches only a type set on the intent.
 */
@Implements(className = "android.app.ApplicationPackageManager", isInAndroidSdk = false)
public class HostShadowPackageManager extends ShadowApplicationPackageManager {

    @Implementation
    protected List<ResolveInfo> queryIntentActivities(Intent intent, int flags) {
        String type = intent.resolveTypeIfNeeded(Host.app().getContentResolver());
        if (type != null && intent.getType() == null) {
            intent = new Intent(intent).setDataAndType(intent.getData(), type);
        }
        return super.queryIntentActivities(intent, flags);
    }
}
