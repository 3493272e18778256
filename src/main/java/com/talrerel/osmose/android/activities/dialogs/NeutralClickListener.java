package com.talrerel.osmose.android.activities.dialogs;

import android.content.DialogInterface;
import android.view.View;

/**
 * Listener to handle Neutral on dialog.
 */
final class NeutralClickListener implements View.OnClickListener {

  @Override
  public final void onClick( final View v ) {
    // This button skips validate: clickListener, if set, gets BUTTON_NEUTRAL, then dismiss() runs either
    // way.
    if ( fragment.clickListener != null ) {
      fragment.clickListener.onClick( dialogInterface, DialogInterface.BUTTON_NEUTRAL );
    }
    fragment.dismiss();
  }


  private NeutralClickListener(
    final BaseDialogFragment dialogFragment,
    final DialogInterface dialogInterface ) {
    fragment = dialogFragment;
    this.dialogInterface = dialogInterface;
  }


  public static View.OnClickListener create(
    final BaseDialogFragment dialogFragment,
    final DialogInterface dialogInterface ) {
    return new NeutralClickListener( dialogFragment, dialogInterface );
  }

  /** DialogFragment controlled. */
  private final BaseDialogFragment fragment;
  /** Actual dialog to be shown. */
  private final DialogInterface dialogInterface;
}
