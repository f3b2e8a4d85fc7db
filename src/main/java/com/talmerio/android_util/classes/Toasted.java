/*
 * Shows a toast from any thread: calls made off the main thread are posted to the main looper, and
 * activity contexts that are finishing or destroyed are skipped. Failures while showing are
 * logged, not thrown.
 */
package com.talmerio.android_util.classes;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

public class Toasted {
    /**
     * These equal the values of Toast.LENGTH_SHORT and Toast.LENGTH_LONG, so they pass straight to
     * makeText.
     */
    public static final int LENGTH_SHORT = 0;
    public static final int LENGTH_LONG = 1;

    public static void showText(final Context context, final String text, final int length) {
        if(context instanceof Activity) {
            if(checkActivity(context)) showToast(context, text, length);
        } else {
            showToast(context, text, length);
        }
    }

    private static void showToast(final Context context, final String text, final int length) {
        if(isUIThread()) {
            try {
                Toast.makeText(context.getApplicationContext(), text, length).show();
            } catch (Exception exception) {
                Log.e(Toasted.class.getName(), Log.getStackTraceString(exception));
            }
        } else {
            // A new Handler on the main looper is made for each call, and the toast is built there
            // with the context as given.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    try {
                        Toast.makeText(context, text, length).show();
                    } catch (Exception exception) {
                        Log.e(Toasted.class.getName(), Log.getStackTraceString(exception));
                    }
                }
            });
        }
    }

    private static boolean checkActivity(Context context) {
        Activity activity = (Activity) context;
        boolean flag = !activity.isFinishing();
        // isDestroyed exists only from API 17, so older devices check finishing alone.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) flag = flag && !activity.isDestroyed();
        return flag;
    }

    private static boolean isUIThread() {
        return Looper.getMainLooper().getThread() == Thread.currentThread();
    }
}
