/*
 * Asks for a password in an inflated input field. The dialog itself does not decide what a correct
 * password is: validate asks passwordListener. Only on success does it report acceptance with the
 * dialog key, and the dialog then closes.
 */
package com.talrerel.osmose.android.activities.dialogs;

import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import com.talrerel.osmose.android.carrion.R;
import com.talrerel.osmose.android.ui.callbacks.PasswordCallback;

import java.io.Serializable;

/**
 * Asks for a password.
 */
public final class PasswordDialog
  extends BaseDialogFragment {

  /**
   * Make a new instance.
   *
   * @param title title of the dialog
   * @param message message of the dialog
   * @param positive positive button text
   * @param dialogKey key given back to the listener
   * @return Fragment with builder
   */
  public static PasswordDialog newInstance(
    final String title,
    final String message,
    final String positive,
    final Serializable dialogKey ) {
    final PasswordDialog __fragment = new PasswordDialog();
    final Bundle bundle = new Bundle();
    // Returned through getDialogKey when the password is accepted.
    bundle.putSerializable( BaseDialogFragment.DIALOG_KEY_KEY, dialogKey );
    bundle.putBoolean( DIALOG_DESTRUCTIVE_MODE_KEY, false );
    bundle.putString( TITLE_KEY, title );
    bundle.putString( MESSAGE_KEY, message );
    bundle.putString( POSITIVE_TEXT_KEY, positive );
    __fragment.setArguments( bundle );
    return __fragment;
  }


  @Override
  protected final void configureBuilder( final AlertDialog.Builder builder ) {
    final View __passwordView = LayoutInflater.from( getActivity() ).inflate(
      R.layout.dialog_password, null, false
    );

    // Kept in a field because validate reads it when the positive button is pressed.
    passwordInput = (EditText) __passwordView.findViewById( R.id.fragment_password_dialog_input );

    builder.setView( __passwordView );
  }


  @Override
  protected final boolean validate() {
    // Without a listener this check always fails, so the error is shown and the dialog stays open.
    if ( passwordListener != null && passwordListener.isPasswordValid( passwordInput.getText() ) ) {
      passwordInput.setError( null );
      // Only the dialog key is passed on, not the typed text.
      passwordListener.onPasswordAccepted( getDialogKey() );
      return true;
    } else {
      passwordInput.setError( getString( R.string.error_bad_password ) );
      return false;
    }
  }


  /**
   * Also drops the password callback so it is not called after clearing.
   */
  @Override
  public final void clearListeners() {
    super.clearListeners();
    passwordListener = null;
  }

  private static final String DIALOG_DESTRUCTIVE_MODE_KEY = "DestructiveModeKey";

  private static final String TITLE_KEY = "TitleKey";

  private static final String MESSAGE_KEY = "MessageKey";

  private static final String POSITIVE_TEXT_KEY = "PositiveTextKey";

  /** Dialog listeners. */
  public PasswordCallback passwordListener;

  /** Password input. */
  private EditText passwordInput;
}
