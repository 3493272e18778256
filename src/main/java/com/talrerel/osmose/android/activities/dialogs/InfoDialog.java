/*
 * Builds the arguments for a dialog that shows a title, a message and one confirming button.
 */
package com.talrerel.osmose.android.activities.dialogs;

import android.os.Bundle;

/**
 * Simple dialog telling something and giving a valid option to confirm.
 */
public final class InfoDialog
  extends BaseDialogFragment {

  public static InfoDialog newInstance(
    final String caption,
    final String details,
    final String valid ) {
    final InfoDialog __fragment = new InfoDialog();
    final Bundle __bundle = new Bundle();
    __bundle.putString( TITLE_KEY, caption );
    __bundle.putString( MESSAGE_KEY, details );
    __bundle.putString( POSITIVE_TEXT_KEY, valid );
    // With the cancel flag false and no neutral text, the positive button is the only button; if
    // valid is null the dialog has none.
    __bundle.putBoolean( CANCEL_BUTTON_KEY, false );
    __fragment.setArguments( __bundle );
    return __fragment;
  }

  private static final String TITLE_KEY = "TitleKey";
  private static final String MESSAGE_KEY = "MessageKey";
  private static final String POSITIVE_TEXT_KEY = "PositiveTextKey";
  private static final String CANCEL_BUTTON_KEY = "CancelButtonKey";
}
