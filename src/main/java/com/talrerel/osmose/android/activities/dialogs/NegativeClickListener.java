package com.talrerel.osmose.android.activities.dialogs;

import android.content.DialogInterface;
import android.view.View;

/**
 * Listener to handle Cancel on dialog.
 */
final class NegativeClickListener
  implements View.OnClickListener {

  @Override
  public final void onClick( final View v ) {
    // This button skips validate: clickListener, if set, gets BUTTON_NEGATIVE, then dismiss() runs
    // either way.
    if ( fragment.clickListener != null ) {
      fragment.clickListener.onClick( dialogInterface, DialogInterface.BUTTON_NEGATIVE );
    }
    fragment.dismiss();
  }


  private NegativeClickListener(
    final BaseDialogFragment dialogFragment,
    final DialogInterface dialogInterface ) {
    fragment = dialogFragment;
    this.dialogInterface = dialogInterface;
  }


  public static View.OnClickListener create(
    final BaseDialogFragment dialogFragment,
    final DialogInterface dialogInterface ) {
    return new NegativeClickListener( dialogFragment, dialogInterface );
  }

  /** DialogFragment controlled. */
  private final BaseDialogFragment fragment;
  /** Actual dialog to be shown. */
  private final DialogInterface dialogInterface;
}
