/*
 * Builds playback notifications for one id from a single reused NotificationCompat.Builder, either
 * with a 0–100 progress bar or without one, and can cancel that id. The constructor creates the
 * low-importance channel the builder uses. The methods return Notification objects for the caller
 * to post. Because the builder is shared, any setting a call does not reset carries over into the
 * next build.
 */
package com.talmerio.rmdownload.audioplayer;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.talmerio.android_util.NotificationUtil;
import com.talmerio.rmdownload.R;

public class AudioPlayerNotification {
    public static final String NOTIFICATION_CHANNEL_ID = "Playing";
    public static final String NOTIFICATION_GROUP_ID="PlayingGroup";

    private NotificationCompat.Builder mBuilder;
    private Context context;

    private NotificationManagerCompat notificationManagerCompat;

    private int notificationId;

    public AudioPlayerNotification(Context context, int notificationId) {
        this.context = context;
        this.notificationId=notificationId;

        mBuilder = new NotificationCompat.Builder(context,NOTIFICATION_CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_stat_playing)
                .setPriority(NotificationCompat.PRIORITY_MAX);

        notificationManagerCompat= NotificationManagerCompat.from(context);
        NotificationUtil.createNotificationChannel(context,NOTIFICATION_CHANNEL_ID, NotificationManagerCompat.IMPORTANCE_LOW);
    }

    /**
     * progress is out of 100, and onlyAlertOnce keeps repeated updates from alerting again. On
     * Android N and later, subText goes in the header and content text is cleared; earlier
     * versions show it as content text.
     */
    public Notification notificationProgress(String text, String subText, int progress, boolean indeterminate, Intent onClickIntent){

        mBuilder
                .setContentTitle(text)
                .setContentIntent(getPendingIntent(onClickIntent))
                .setOnlyAlertOnce(true)
                .setOngoing(false)
                .setProgress(100,progress,indeterminate);
        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.N){
            mBuilder.setGroup(NOTIFICATION_GROUP_ID);
            mBuilder.setSubText(subText);
            mBuilder.setContentText(null);
        }else{
            mBuilder.setContentText(subText);
            mBuilder.setSubText(null);
        }

        return mBuilder.build();

    }

    public Notification notification(String text, String subText, Intent onClickIntent){

        // setProgress(0,0,false) removes any bar left from notificationProgress, and alerts are
        // allowed again.
        mBuilder.setContentTitle(text).setOngoing(false).setSubText(subText).setContentIntent(getPendingIntent(onClickIntent))
                .setProgress(0,0,false).setOnlyAlertOnce(false);
        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.N){
            mBuilder.setGroup(NOTIFICATION_GROUP_ID);
            mBuilder.setSubText(subText);
            mBuilder.setContentText(null);
        }else{
            mBuilder.setContentText(subText);
            mBuilder.setSubText(null);
        }
        return mBuilder.build();
    }

    /**
     * Uses notificationId as the request code with FLAG_UPDATE_CURRENT, so a new intent replaces
     * the extras of this id's existing PendingIntent. A null intent yields null, which clears the
     * click action.
     */
    private PendingIntent getPendingIntent(Intent onClickIntent) {
        PendingIntent pendingIntent=null;
        if (onClickIntent!=null){
            pendingIntent=PendingIntent.getActivity(context,notificationId,onClickIntent,PendingIntent.FLAG_UPDATE_CURRENT);
        }
        return pendingIntent;
    }

    public void cancel(){
        notificationManagerCompat.cancel(notificationId);
    }

    /**
     * A fixed id, not tied to any instance's notificationId.
     */
    public static int getForegroundNotificationId(){
        return -2;
    }
}
