/*
 * Posts, replaces and clears processing notifications through the system NotificationManager;
 * every notification goes through builder with the same channel id, and posting again under an id
 * replaces what that id showed, so a progress bar can turn into a finished message.
 */
package org.solmemex.removewatermark.util;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.solmemex.removewatermark.R;

/**
 * Processing notifications, posted on one channel on Android 8 and later.
 */
public class NotificationHelper {
    /**
     * Also the id of the channel registered in the constructor; a new value would register a
     * separate channel.
     */
    private static final String CHANNEL_ID = "media_processing";

    private Context context;
    private NotificationManager notificationManager;

    public NotificationHelper(Context context) {
        this.context = context;
        notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Channels only exist from API 26; creating one whose id already exists only updates its
        // name, so each new instance may call this.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationManager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    context.getString(R.string.processing_media_notification_title), NotificationManager.IMPORTANCE_LOW));
        }
    }

    private NotificationCompat.Builder builder(String title, String text, PendingIntent intent, int icon) {
        return new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(icon)
                .setContentTitle(title)
                .setContentText(text)
                .setContentIntent(intent);
    }

    /**
     * @param startTime shown as the notification's time, in ms
     * @param progress  out of 100
     */
    public void showProgressNotification(String title, String text, PendingIntent intent, long startTime, int progress,
                                         boolean indeterminate, boolean ongoing, int id) {
        // Max is fixed at 100, so progress is a percentage; when indeterminate is true the bar
        // animates and progress is ignored.
        notificationManager.notify(id, builder(title, text, intent, android.R.drawable.stat_sys_download)
                .setWhen(startTime)
                .setProgress(100, progress, indeterminate)
                .setOngoing(ongoing)
                .build());
    }

    public void showNotification(String title, String text, PendingIntent intent, int id) {
        // Tapping fires the intent and, through setAutoCancel, removes the notification.
        notificationManager.notify(id, builder(title, text, intent, android.R.drawable.stat_sys_download_done)
                .setAutoCancel(true)
                .build());
    }

    public void cancelNotification(int id) {
        notificationManager.cancel(id);
    }
}
