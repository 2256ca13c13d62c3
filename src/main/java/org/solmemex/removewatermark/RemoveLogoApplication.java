/*
 * Application subclass that keeps a static reference to itself, initializes the mobile ads SDK at
 * startup, and offers two helpers: running work on the main thread and showing styled Toasty
 * toasts. The static instance is set in onCreate, so runOnMainThread does nothing if it is called
 * before that.
 */
package org.solmemex.removewatermark;

import es.dmoral.toasty.Toasty;

import android.os.Handler;
import android.os.Looper;
import android.support.multidex.MultiDexApplication;
import android.widget.Toast;

import com.google.android.gms.ads.MobileAds;

import org.solmemex.removewatermark.model.Constants;

public class RemoveLogoApplication extends MultiDexApplication {

    public String message;
    public Toast toast;
    /**
     * The application is constructed on the main thread, so this no-argument Handler is bound to
     * the main looper and the runnables posted to it run there.
     */
    public Handler mainHandler = new Handler();
    private static RemoveLogoApplication instance;

    public static synchronized RemoveLogoApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        initAds();
    }

    private void initAds() {
        // Substitute your Admob app id
        MobileAds.initialize(this, "ca-app-pub-XXXXXXXXXXXXXXXX~XXXXXXXXXX");
    }

    /**
     * Runs the given code on the main thread, posting it to the main
     * handler when called from another thread.
     */
    public static void runOnMainThread(Runnable runnable) {
        // Before onCreate has set the instance, the runnable is dropped silently rather than
        // queued.
        if (getInstance() == null) return;

        // Main-thread callers run the runnable synchronously instead of waiting a turn of the
        // message loop.
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            runnable.run();
        } else {
            getInstance().mainHandler.post(runnable);
        }
    }

    /**
     * Each of the four Constants toast types picks a Toasty style with its icon shown, and the
     * built toast is kept in the toast field before it is shown.
     */
    public void showToast(String message, int type, int duration) {
        if (type == Constants.ToastTypeSuccess)
            toast = Toasty.success(
                    this.getApplicationContext(),
                    message,
                    duration,
                    true);
        else if (type == Constants.ToastTypeInfo)
            toast = Toasty.info(
                    this.getApplicationContext(),
                    message,
                    duration,
                    true);
        else if (type == Constants.ToastTypeWarning)
            toast = Toasty.warning(
                    this.getApplicationContext(),
                    message,
                    duration,
                    true);
        else if (type == Constants.ToastTypeError) {
            toast = Toasty.error(
                    this.getApplicationContext(),
                    message,
                    duration,
                    true);
        }


        if (toast != null)
            toast.show();
    }
}
