package com.talrerel.osmose.android.activities.dialogs;

import android.content.DialogInterface;
import android.view.View;

/**
 * Listener to handle OK on dialog.
 */
final class PositiveClickListener implements View.OnClickListener {

  @Override
  public final void onClick( final View v ) {
    // clickListener and dismiss() run only when validate passes. Subclasses deliver their own callbacks
    // inside validate, so those come before clickListener.
    if ( fragment.validate() ) {
      if ( fragment.clickListener != null ) {
        fragment.clickListener.onClick( dialogInterface, DialogInterface.BUTTON_POSITIVE );
      }
      fragment.dismiss();
    }
  }


  private PositiveClickListener(
    final BaseDialogFragment dialogFragment,
    final DialogInterface dialogInterface ) {
    fragment = dialogFragment;
    this.dialogInterface = dialogInterface;
  }


  public static View.OnClickListener create(
    final BaseDialogFragment dialogFragment,
    final DialogInterface dialogInterface ) {
    return new PositiveClickListener( dialogFragment, dialogInterface );
  }

  /** DialogFragment controlled. */
  private final BaseDialogFragment fragment;
  /** Actual dialog to be shown. */
  private final DialogInterface dialogInterface;
}
