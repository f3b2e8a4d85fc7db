/*
 * Registers a notification channel with the system's notification manager at the given importance;
 * notifications posted later under the same id use it.
 */
package com.talmerio.android_util;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

public final class NotificationUtil {

    private NotificationUtil() {
    }

    /**
     * Channels exist from Android O; the id doubles as the channel's name.
     */
    public static void createNotificationChannel(Context context, String id, int importance) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // Creating a channel that already exists is allowed, but it does not change the
            // importance of the existing channel.
            manager.createNotificationChannel(new NotificationChannel(id, id, importance));
        }
    }
}
