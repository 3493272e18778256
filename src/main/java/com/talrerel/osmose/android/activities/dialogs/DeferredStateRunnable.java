/*
 * Runnable that calls showState on its ProcessingDialog, so a refresh of the visible container can
 * be handed to anything that runs Runnables.
 */
package com.talrerel.osmose.android.activities.dialogs;

/**
 * Refreshes the views of the dialog's current state.
 */
public final class DeferredStateRunnable
    implements Runnable {

  private final ProcessingDialog dialog;

  private DeferredStateRunnable(ProcessingDialog dialog) {
    this.dialog = dialog;
  }

  public static Runnable create(ProcessingDialog dialog) {
    return new DeferredStateRunnable(dialog);
  }

  @Override public final void run() {
    dialog.showState();
  }
}
