/*
 * Runs a runnable once, after a delay in milliseconds, on a single-thread scheduler. Calling start
 * again replaces any pending run, and cancel drops it.
 */
package com.talmerio.android_util.thread;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class DelayTask {

    private Runnable runnable;
    private long delay;
    private ScheduledExecutorService scheduledExecutorService;
    private ScheduledFuture<?> futureTask;

    public DelayTask(Runnable runnable, long delay) {
        this.runnable = runnable;
        this.delay = delay;
        scheduledExecutorService = Executors.newScheduledThreadPool(1);
    }

    public void start() {
        // Cancelling with false lets a run already in progress finish; only a pending run is
        // dropped.
        if(futureTask != null) futureTask.cancel(false);
        // start shuts the executor down every time, so each call after the first builds a new one.
        if(scheduledExecutorService.isShutdown()) scheduledExecutorService = Executors.newScheduledThreadPool(1);
        futureTask = scheduledExecutorService.schedule(runnable, delay, TimeUnit.MILLISECONDS);
        // The scheduled run still happens after shutdown; the thread then ends.
        scheduledExecutorService.shutdown();
    }

    public void cancel() {
        if(futureTask != null)futureTask.cancel(false);
    }
}
