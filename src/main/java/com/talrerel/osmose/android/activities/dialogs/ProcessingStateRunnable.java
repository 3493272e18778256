/*
 * Runnable that calls showState on its ProcessingDialog, so a state change made elsewhere can be
 * redrawn from wherever Runnables are run.
 */
package com.talrerel.osmose.android.activities.dialogs;

/**
 * Update dialog state.
 */
public final class ProcessingStateRunnable
    implements Runnable {

  private final ProcessingDialog dialog;

  private ProcessingStateRunnable(ProcessingDialog dialog) {
    this.dialog = dialog;
  }

  public static Runnable create(ProcessingDialog dialog) {
    return new ProcessingStateRunnable(dialog);
  }

  @Override public final void run() {
    dialog.showState();
  }
}
