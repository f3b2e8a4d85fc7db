package com.talmerio.android_util.thread;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class RepeatTask {

    public interface OnLimitReachedListener {
        void onLimitReached();
    }

    private ScheduledFuture<?> futureTask;
    private Runnable runnable;
    private long delay, period;
    private ScheduledExecutorService scheduledExecutorService;
    /**
     * A limit of 0 or less means the task repeats until cancelled.
     */
    private int count, limit;
    /**
     * The listener is read on every run, so it can be set after start. It is called on the
     * executor thread.
     */
    private OnLimitReachedListener onLimitReachedListener;

    public RepeatTask(Runnable runnable, long delay, long period) {
        this.runnable = runnable;
        this.delay = delay;
        this.period = period;
        count = 0;
        limit = 0;
        scheduledExecutorService = Executors.newScheduledThreadPool(1);
    }

    public RepeatTask(Runnable runnable, long delay, long period, int limit) {
        this.runnable = runnable;
        this.delay = delay;
        this.period = period;
        this.limit = limit;
        count = 0;
        scheduledExecutorService = Executors.newScheduledThreadPool(1);
    }

    public synchronized void start() {
        // Restarting resets the count and replaces any earlier schedule.
        count = 0;
        if(futureTask != null) futureTask.cancel(false);
        // A cancel shuts the executor down, so a restart needs a new one.
        if(scheduledExecutorService.isShutdown()) scheduledExecutorService = Executors.newScheduledThreadPool(1);
        // Fixed rate: the first run comes delay ms after start, then one every period ms.
        futureTask = scheduledExecutorService.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                if(limit > 0) {
                    if(count < limit) {
                        runnable.run();
                        count++;
                    }
                    // This check is separate from the one above so the task cancels right after
                    // the limit-th run. For example, limit 3 runs three times and then notifies
                    // once.
                    // The lock waits for start to have stored futureTask.
                    synchronized (RepeatTask.this) {
                        if(count >= limit) {
                            cancel();
                            if(onLimitReachedListener != null) onLimitReachedListener.onLimitReached();
                        }
                    }
                } else {
                    runnable.run();
                }
            }
        }, delay, period, TimeUnit.MILLISECONDS);
    }

    public void cancel() {
        if(futureTask != null) futureTask.cancel(false);
        // Ends the executor's thread once the cancelled run is done.
        scheduledExecutorService.shutdown();
    }

    public void setOnLimitReachedListener(OnLimitReachedListener onLimitReachedListener) {
        this.onLimitReachedListener = onLimitReachedListener;
    }

}
