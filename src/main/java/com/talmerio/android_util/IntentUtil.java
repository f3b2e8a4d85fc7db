/*
 * Static helpers that build and send Android intents for media scanning, store and browser links,
 * text sharing and mail. Share, browser and mail go through a chooser titled by the caller, so the
 * user picks the target app. intentRateApp opens this app's own store page by passing its package
 * name to intentGooglePlay.
 */
package com.talmerio.android_util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.StrictMode;

public final class IntentUtil {

    private IntentUtil() {
    }

    /**
     * Asks the media scanner to index the file, so media apps see it.
     */
    public static void scanMediaFile(Context context, Uri uri) {
        // The broadcast carries only the Uri the caller passes in.
        context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri));
    }

    /**
     * From Android N a file:// Uri handed to another app kills this one; an empty VM policy lifts
     * that penalty.
     */
    public static void disableDeathOnFileExposure() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // setVmPolicy replaces the whole VM policy, so this empty one drops every other VM
            // check and penalty too, not only the file check.
            StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build());
        }
    }

    /**
     * Opens the store page of a package, or its web page when no store app is installed.
     */
    public static void intentGooglePlay(Context context, String packageName) {
        // FLAG_ACTIVITY_NEW_TASK lets this start from any Context, including one that is not an
        // activity.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            context.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=" + packageName))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
    }

    public static void intentRateApp(Activity activity) {
        intentGooglePlay(activity, activity.getPackageName());
    }

    public static void intentShare(Activity activity, String text, String subject, String chooserTitle) {
        Intent intent = new Intent(Intent.ACTION_SEND)
                .setType("text/plain")
                .putExtra(Intent.EXTRA_SUBJECT, subject)
                .putExtra(Intent.EXTRA_TEXT, text);
        activity.startActivity(Intent.createChooser(intent, chooserTitle));
    }

    public static void intentShowOnBrowser(Activity activity, String url, String chooserTitle) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        activity.startActivity(Intent.createChooser(intent, chooserTitle));
    }

    public static void intentMailTo(Activity activity, String to, String subject, String body, String chooserTitle) {
        // A mailto Uri with the address as its scheme-specific part limits ACTION_SENDTO to mail
        // apps; subject and body travel as extras.
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", to, null))
                .putExtra(Intent.EXTRA_SUBJECT, subject)
                .putExtra(Intent.EXTRA_TEXT, body);
        activity.startActivity(Intent.createChooser(intent, chooserTitle));
    }
}
