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
 * createPendingResult to that activity's onActivityResult on the main thread, pausing and resuming it around it, with the code sent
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

    private static void call(Activity activity, String name, Object... args) throws ReflectiveOperationException {
        for (Method method : Activity.class.getDeclaredMethods()) {
            if (method.getName().equals(name) && method.getParameterTypes().length == args.length) {
                method.setAccessible(true);
                method.invoke(activity, args);
                return;
            }
        }
        throw new NoSuchMethodException(name);
    }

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
                    // As the system does, a resumed activity is paused for the result and then
                    // resumed again.
                    Activity activity = (Activity) target[0];
                    boolean resumed = activity.isResumed();
                    if (resumed) call(activity, "performPause");
                    call(activity, "onActivityResult", target[1], resultCode, intent);
                    if (resumed) call(activity, "performResume", false, "host");
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException(e);
                }
            }
        });
    }
}
