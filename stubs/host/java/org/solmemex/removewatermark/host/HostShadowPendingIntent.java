package org.solmemex.removewatermark.host;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowPendingIntent;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * Host stand-in: delivers what is sent through a PendingIntent from HostShadowActivity's
 * createPendingResult to that activity's onActivityResult on the main thread, with the code sent
 * as the result code. Every other PendingIntent behaves as Robolectric makes it.
 */
@Implements(PendingIntent.class)
public class HostShadowPendingIntent extends ShadowPendingIntent {

    /**
     * Each result delivered, as {request code, result code, intent}.
     */
    public static final List<Object[]> delivered = new ArrayList<>();

    @RealObject
    private PendingIntent pendingIntent;

    @Implementation
    protected void send(Context context, int code, final Intent intent) throws PendingIntent.CanceledException {
        final Object[] target = HostShadowActivity.pendingResults.get(pendingIntent);
        if (target == null) {
            super.send(context, code, intent);
            return;
        }
        final int resultCode = code;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                synchronized (delivered) {
                    delivered.add(new Object[]{target[1], resultCode, intent});
                }
                try {
                    Method onActivityResult = Activity.class.getDeclaredMethod("onActivityResult", int.class, int.class, Intent.class);
                    onActivityResult.setAccessible(true);
                    onActivityResult.invoke(target[0], target[1], resultCode, intent);
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException(e);
                }
            }
        });
    }
}
