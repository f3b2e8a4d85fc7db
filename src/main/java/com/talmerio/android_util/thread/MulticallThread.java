/*
 * Runs a runnable on the caller's thread every callNumber-th call: with 3, the third call runs it
 * and resets the count.
 */
package com.talmerio.android_util.thread;

public class MulticallThread {
    private Runnable runnable;
    private int callCount;
    private int callNumber;

    public MulticallThread(Runnable runnable, int callNumber) {
        this.runnable = runnable;
        this.callNumber = callNumber;
        callCount = 0;
    }

    public void call() {
        callCount++;
        if(callCount >= callNumber) {
            runnable.run();
            callCount = 0;
        }
    }

}
