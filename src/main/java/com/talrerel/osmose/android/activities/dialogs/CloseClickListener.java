package com.talrerel.osmose.android.activities.dialogs;

import android.view.View;

/**
 * Dismiss the dialog when clicking close.
 */
final class CloseClickListener
    implements View.OnClickListener {
  private final ProcessingDialog dialog;

  private CloseClickListener(ProcessingDialog dialog) {
    this.dialog = dialog;
  }

  static View.OnClickListener create(ProcessingDialog dialog) {
    return new CloseClickListener(dialog);
  }

  @Override public final void onClick(View v) {
    // Inform that processing is over, except if there was an error
    if (dialog.state != ProcessingDialog.ProcessingState.ERROR) {
      dialog.listener.dismissProcessing(
          dialog.getDialogKey(),
          dialog.getArguments().getBoolean(ProcessingDialog.IS_PROCESSING_DESTRUCTIVE_KEY)
      );
    }
    dialog.dismiss();
  }
}
