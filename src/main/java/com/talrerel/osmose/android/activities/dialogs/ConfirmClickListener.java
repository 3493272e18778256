/*
 * Handles the confirm button of a ProcessingDialog. With a listener attached, it switches the
 * dialog to PROCESSING, asks the listener to start work using the argument values, and refreshes
 * the views. With no listener, it only dismisses the dialog.
 */
package com.talrerel.osmose.android.activities.dialogs;

import android.view.View;

/**
 * Starts processing when the confirmation is accepted.
 */
final class ConfirmClickListener
    implements View.OnClickListener {

  private final ProcessingDialog dialog;

  private ConfirmClickListener(ProcessingDialog dialog) {
    this.dialog = dialog;
  }

  static View.OnClickListener create(ProcessingDialog dialog) {
    return new ConfirmClickListener(dialog);
  }

  @Override public final void onClick(View v) {
    if (dialog.listener != null) {
      dialog.state = ProcessingDialog.ProcessingState.PROCESSING;
      dialog.listener.startProcessing(dialog.getDialogKey(),
          dialog.getArguments().getString(ProcessingDialog.PROCESSING_IDENTIFIER_KEY),
          dialog.getArguments().getBoolean(ProcessingDialog.IS_PROCESSING_DESTRUCTIVE_KEY)
      );
      // Runs after startProcessing, so if the listener has already changed state (for example to
      // RESULTS), that state is what gets shown.
      dialog.showState();
    } else {
      dialog.dismiss();
    }
  }
}
