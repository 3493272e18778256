/*
 * Click listener for the confirmation's negative button: it dismisses the dialog without telling
 * the processing listener anything.
 */
package com.talrerel.osmose.android.activities.dialogs;

import android.view.View;

/**
 * Closes the dialog.
 */
final class DismissClickListener
    implements View.OnClickListener {
  private final ProcessingDialog dialog;

  private DismissClickListener(ProcessingDialog dialog) {
    this.dialog = dialog;
  }

  static View.OnClickListener create(ProcessingDialog dialog) {
    return new DismissClickListener(dialog);
  }

  @Override public final void onClick(View v) {
    dialog.dismiss();
  }
}
