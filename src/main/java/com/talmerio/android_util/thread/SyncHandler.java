/*
 * Runs code on the main thread and blocks the caller until it finishes, optionally returning its
 * result. Off the main thread, each call posts a wrapper to a fresh main-looper Handler and waits
 * on that Handler as a monitor. The wrapper runs the code, sets a finished flag and notifies under
 * the same lock. On the main thread the code runs directly, because waiting there would block the
 * thread that must run it.
 */
package com.talmerio.android_util.thread;

import android.os.Handler;
import android.os.Looper;

public class SyncHandler {

  public static boolean isMainThread() {
    return Thread.currentThread() == Looper.getMainLooper().getThread();
  }

  public static void mainThreadHandler(final java.lang.Runnable runnable) {
    if(!isMainThread()) {
      Handler handler = new Handler(Looper.getMainLooper());
      NotifyRunnableVoid notifyRunnableVoid = new NotifyRunnableVoid(handler, runnable);
      // Posting while holding the lock means the wrapper cannot set finished until wait releases
      // the monitor, so its notify cannot be missed. The loop keeps waiting through wakeups and
      // interrupts until finished is set.
      synchronized (handler) {
        handler.post(notifyRunnableVoid);
        while (!notifyRunnableVoid.isFinished()) {
          try {
            handler.wait();
          } catch (InterruptedException ignore) {
          }
        }
      }
    } else {
      runnable.run();
    }
  }

  public static <T> T mainThreadHandler(final Runnable<T> runnable) {
    if (isMainThread()) {
      return runnable.run();
    }
    Handler handler = new Handler(Looper.getMainLooper());
    NotifyRunnable notifyRunnable = new NotifyRunnable(handler, runnable);
    synchronized (handler) {
      handler.post(notifyRunnable);
      while (!notifyRunnable.isFinished()) {
        try {
          handler.wait();
        } catch (InterruptedException ignore) {
        }
      }
    }
    // An unchecked cast of the stored Object. The wrapper uses the raw interface so that one class
    // serves every T.
    return (T) notifyRunnable.getReturnValue();
  }

  /**
   * This interface shadows java.lang.Runnable inside the class, so the void variants name the JDK
   * type in full.
   */
  public interface Runnable<T> {
    T run();
  }

  private static class NotifyRunnable implements java.lang.Runnable {

    private boolean finished = false;
    private Handler handler;
    private Runnable runnable;
    private Object returnValue;

    public NotifyRunnable(Handler handler, Runnable runnable) {
      this.handler = handler;
      this.runnable = runnable;
    }

    @Override
    public void run() {
      synchronized (handler) {
        setReturnValue(runnable.run());
        finished = true;
        handler.notifyAll();
      }
    }

    public boolean isFinished() {
      return finished;
    }

    public Object getReturnValue() {
      return returnValue;
    }

    private void setReturnValue(Object returnValue) {
      this.returnValue = returnValue;
    }

  }

  private static class NotifyRunnableVoid implements java.lang.Runnable {

    private boolean finished = false;
    private Handler handler;
    private java.lang.Runnable runnable;

    public NotifyRunnableVoid(Handler handler, java.lang.Runnable runnable) {
      this.handler = handler;
      this.runnable = runnable;
    }

    @Override
    public void run() {
      synchronized (handler) {
        runnable.run();
        finished = true;
        handler.notifyAll();
      }
    }

    public boolean isFinished() {
      return finished;
    }

  }

}
