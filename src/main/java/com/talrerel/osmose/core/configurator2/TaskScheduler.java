/*
 * Delays runnables on a java.util.Timer and lets them be cancelled before they start. Tasks are
 * keyed by the runnable's hash code, so posting the same runnable again replaces its entry and
 * cancel then reaches only the latest task. timer must be set before any positive delay is posted.
 */
package com.talrerel.osmose.core.configurator2;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * TaskScheduler.
 *
 * <p>Runs runnables after a delay on {@link #timer}, keeping pending tasks by the runnable's hash code.
 */
public final class TaskScheduler {
  public Timer timer;
  public final Map<Integer, TimerTask> pendingTasks = new HashMap<>();

  public final void cancel(final Runnable runnable) {
    final TimerTask timerTask;
    synchronized (pendingTasks) {
      timerTask = pendingTasks.remove(runnable.hashCode());
    }
    if (timerTask != null) {
      timerTask.cancel();
    }
  }

  public final void postDelayed(
      @SuppressWarnings("SameParameterValue") final Runnable runnable, final long delay) {
    // A zero or negative delay runs the runnable at once on the calling thread and tracks nothing.
    if (delay <= 0) {
      runnable.run();
    } else {
      final TimerTask task =
          new TimerTask() {
            @Override
            public final void run() {
              synchronized (pendingTasks) {
                pendingTasks.remove(runnable.hashCode());
              }
              runnable.run();
            }
          };
      // Holding one lock around both steps keeps the task from running and removing its entry
      // before that entry is stored.
      synchronized (pendingTasks) {
        pendingTasks.put(runnable.hashCode(), task);
        timer.schedule(task, delay);
      }
    }
  }
}
