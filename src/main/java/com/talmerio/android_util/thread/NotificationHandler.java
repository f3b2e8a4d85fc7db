/*
 * Throttles runnables posted to the main thread to one start per delay milliseconds, either
 * dropping extra calls or pushing them later.
 */
package com.talmerio.android_util.thread;

import android.os.Handler;
import android.os.Looper;

import java.util.Calendar;

public class NotificationHandler {
    private Handler handler;
    private int delay;
    private long lastRun;

    public NotificationHandler(int delay) {
        this.delay = delay;
        lastRun = 0;
        handler = new Handler(Looper.getMainLooper());
    }

    public void run(Runnable runnable) {
        if(getActualTime() > (lastRun + delay)) {
            lastRun = getActualTime();
            handler.post(runnable);
        }
    }

    public void runTimed(Runnable runnable) {
        if(getActualTime() > (lastRun + delay)) {
            lastRun = getActualTime();
            handler.post(runnable);
        } else {
            // With delay 1000 after a run at t=0, a call at t=400 waits 600 and moves lastRun to
            // 1000. A call at t=500 then waits 1500, keeping runs a full delay apart.
            long remaining = delay - (getActualTime() - lastRun);
            lastRun = getActualTime() + remaining;
            handler.postDelayed(runnable, remaining);
        }
    }

    private long getActualTime() {
        return Calendar.getInstance().getTimeInMillis();
    }
}
