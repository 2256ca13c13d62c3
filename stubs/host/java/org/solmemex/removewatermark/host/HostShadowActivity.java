package org.solmemex.removewatermark.host;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;

import java.util.HashMap;
import java.util.Map;

/**
 * Host stand-in: Activity.createPendingResult, which returns null under Robolectric. The
 * PendingIntent it gives is answered by HostShadowPendingIntent, which hands what is sent to the
 * activity's onActivityResult as the system does.
 */
@Implements(Activity.class)
public class HostShadowActivity extends ShadowActivity {

    static final Map<PendingIntent, Object[]> pendingResults = new HashMap<>();

    @RealObject
    private Activity activity;

    @Implementation
    protected PendingIntent createPendingResult(int requestCode, Intent data, int flags) {
        Intent target = new Intent(data).setAction("host.pending_result." + System.identityHashCode(activity) + "." + requestCode);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(activity, requestCode, target, PendingIntent.FLAG_IMMUTABLE);
        pendingResults.put(pendingIntent, new Object[]{activity, requestCode});
        return pendingIntent;
    }
}
