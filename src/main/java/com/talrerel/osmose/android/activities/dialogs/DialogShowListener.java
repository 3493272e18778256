package com.talrerel.osmose.android.activities.dialogs;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;

/**
 * Makes the dialog focusable and binds its buttons once it is shown.
 */
final class DialogShowListener
  implements DialogInterface.OnShowListener {

  @Override
  public final void onShow( final DialogInterface dialogInterface ) {
    // getDialog() may be null, so the window is checked before clearing the FLAG_NOT_FOCUSABLE set at
    // creation. A dialog dismissed before this runs (a busy dialog of a quick load) has no window
    // left to update.
    Window __dialogWindow = dialogFragment.getDialog() == null ? null : dialogFragment.getDialog().getWindow();
    if ( __dialogWindow != null && dialog.isShowing() ) {
      __dialogWindow.clearFlags( WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE );
      final WindowManager __manager = (WindowManager) dialogFragment.getActivity().getSystemService( Context.WINDOW_SERVICE );
      // Pushing the changed attributes to the window manager makes the flag change take effect on
      // the already shown window.
      __manager.updateViewLayout( __dialogWindow.getDecorView(), __dialogWindow.getAttributes() );
    }
    final AlertDialog __dialog = dialog;
    // Buttons may be null
    final Button __buttonPositive = __dialog.getButton( DialogInterface.BUTTON_POSITIVE );
    final Button __buttonNeutral = __dialog.getButton( DialogInterface.BUTTON_NEUTRAL );
    final Button __buttonNegative = __dialog.getButton( DialogInterface.BUTTON_NEGATIVE );
    // Replacing the click handlers routes every press through the fragment's listeners and, for
    // positive, through validate.
    if ( __buttonPositive != null ) {
      __buttonPositive.setOnClickListener( PositiveClickListener.create( dialogFragment, dialogInterface ) );
    }
    if ( __buttonNeutral != null ) {
      __buttonNeutral.setOnClickListener( NeutralClickListener.create( dialogFragment, dialogInterface ) );
    }
    if ( __buttonNegative != null ) {
      __buttonNegative.setOnClickListener( NegativeClickListener.create( dialogFragment, dialogInterface ) );
    }
  }


  private DialogShowListener(
    final BaseDialogFragment fragment,
    final AlertDialog dialog ) {
    dialogFragment = fragment;
    this.dialog = dialog;
  }


  public static DialogInterface.OnShowListener create(
    final BaseDialogFragment fragment,
    final AlertDialog dialog ) {
    return new DialogShowListener( fragment, dialog );
  }

  /** DialogFragment controlled. */
  private final BaseDialogFragment dialogFragment;
  /** Actual dialog to be shown. */
  private final AlertDialog dialog;
}
