package com.talmerio.rmdownload.download;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.talmerio.android_util.NotificationUtil;
import com.talmerio.rmdownload.R;

/**
 * One download's notification, under the download id. The service's own foreground notification
 * has an id of its own.
 */
public class DownloadNotification {
    public static final String NOTIFICATION_CHANNEL_ID = "Downloads";
    public static final String NOTIFICATION_GROUP_ID = "DownloadsGroup";

    private NotificationCompat.Builder mBuilder;
    private Context context;

    private NotificationManagerCompat notificationManagerCompat;

    private int notificationId;

    public DownloadNotification(Context context, int notificationId) {
        this.context = context;
        this.notificationId = notificationId;

        mBuilder = new NotificationCompat.Builder(context, NOTIFICATION_CHANNEL_ID)
                .setGroup(NOTIFICATION_GROUP_ID)
                .setPriority(NotificationCompat.PRIORITY_LOW);

        notificationManagerCompat = NotificationManagerCompat.from(context);
    }

    public static void init(Context context) {
        NotificationUtil.createNotificationChannel(context, NOTIFICATION_CHANNEL_ID, NotificationManagerCompat.IMPORTANCE_LOW);
    }

    public static int getForegroundNotificationId() {
        return -3;
    }

    public static Notification getForegroundNotification(Context context, String text) {
        return new NotificationCompat.Builder(context, NOTIFICATION_CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_stat_downloading)
                .setContentTitle(text)
                .setGroup(NOTIFICATION_GROUP_ID)
                .setOnlyAlertOnce(true)
                .build();
    }

    public static void cancelAll(Context context) {
        NotificationManagerCompat.from(context).cancelAll();
    }

    /**
     * An ongoing notification with a 0–100 progress bar; repeated updates do not alert again.
     */
    public void notifyProgress(String title, String text, int progress, boolean indeterminate, Intent onClickIntent, int icon) {
        mBuilder.setSmallIcon(icon)
                .setContentTitle(title)
                .setContentText(text)
                .setSubText(null)
                .setContentIntent(getPendingIntent(onClickIntent))
                .setOngoing(true)
                .setAutoCancel(false)
                .setOnlyAlertOnce(true)
                .setProgress(100, progress, indeterminate);
        notificationManagerCompat.notify(notificationId, mBuilder.build());
    }

    /**
     * A final notification without progress, removed when tapped.
     */
    public void notify(String title, String text, String subText, Intent onClickIntent, int icon) {
        mBuilder.setSmallIcon(icon)
                .setContentTitle(title)
                .setContentText(text)
                .setSubText(subText)
                .setContentIntent(getPendingIntent(onClickIntent))
                .setOngoing(false)
                .setAutoCancel(true)
                .setOnlyAlertOnce(false)
                .setProgress(0, 0, false);
        notificationManagerCompat.notify(notificationId, mBuilder.build());
    }

    private PendingIntent getPendingIntent(Intent onClickIntent) {
        PendingIntent pendingIntent = null;
        if (onClickIntent != null) {
            pendingIntent = PendingIntent.getActivity(context, notificationId, onClickIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        }
        return pendingIntent;
    }
}
