package org.solmemex.removewatermark.host;

import android.content.Intent;
import android.content.pm.ResolveInfo;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplicationPackageManager;

import java.util.List;

/**
 * Host stand-in: the package manager matches a content Uri by the type its provider gives, as a
 * device's does (ApplicationPackageManager resolves it); Robolectric's matches without it.
 */
@Implements(className = "android.app.ApplicationPackageManager")
public class HostShadowPackageManager extends ShadowApplicationPackageManager {
    @Implementation
    protected List<ResolveInfo> queryIntentActivities(Intent intent, int flags) {
        String type = intent.resolveTypeIfNeeded(Host.app().getContentResolver());
        return super.queryIntentActivities(intent.getData() == null ? intent : new Intent(intent).setDataAndType(intent.getData(), type), flags);
    }
}
