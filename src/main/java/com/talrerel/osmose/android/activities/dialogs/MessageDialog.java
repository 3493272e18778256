package com.talrerel.osmose.android.activities.dialogs;

import android.os.Bundle;

/**
 * Default basic dialog.
 */
public final class MessageDialog
  extends BaseDialogFragment {

  /**
   * Make a new instance.
   *
   * @param destructiveMode whether the dialog uses the destructive style
   * @param title title of the dialog
   * @param message message of the dialog
   * @param positive positive button text
   * @return Fragment with builder
   */
  public static MessageDialog newInstance(
    final boolean destructiveMode,
    final String title,
    final String message,
    final String positive ) {
    // No cancel key is stored, so a cancel button with the platform label shows whenever positive
    // is non-null.
    final MessageDialog __fragment = new MessageDialog();
    final Bundle bundle = new Bundle();
    bundle.putBoolean( DIALOG_DESTRUCTIVE_MODE_KEY, destructiveMode );
    bundle.putString( TITLE_KEY, title );
    bundle.putString( MESSAGE_KEY, message );
    bundle.putString( POSITIVE_TEXT_KEY, positive );
    __fragment.setArguments( bundle );
    return __fragment;
  }


  public static MessageDialog newDestructiveInstance(
    final String title,
    final String message,
    final String positive,
    final String neutral ) {
    final MessageDialog __fragment = new MessageDialog();
    final Bundle bundle = new Bundle();
    // Neutral text only appears when positive is non-null, because the base adds buttons under
    // that condition.
    bundle.putBoolean( DIALOG_DESTRUCTIVE_MODE_KEY, true );
    bundle.putString( TITLE_KEY, title );
    bundle.putString( MESSAGE_KEY, message );
    bundle.putString( POSITIVE_TEXT_KEY, positive );
    bundle.putString( NEUTRAL_TEXT_KEY, neutral );
    __fragment.setArguments( bundle );
    return __fragment;
  }

  /**
   * These strings must match the private keys read in BaseDialogFragment.onCreate.
   */
  private static final String DIALOG_DESTRUCTIVE_MODE_KEY = "DestructiveModeKey";
  private static final String TITLE_KEY = "TitleKey";
  private static final String MESSAGE_KEY = "MessageKey";
  private static final String POSITIVE_TEXT_KEY = "PositiveTextKey";
  private static final String NEUTRAL_TEXT_KEY = "NeutralTextKey";
}
