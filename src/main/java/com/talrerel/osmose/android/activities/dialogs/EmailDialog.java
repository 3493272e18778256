/*
 * Asks for an e-mail address in an inflated input field. A text watcher re-checks the field after
 * each edit and shows an error while the address is invalid. When the positive button is pressed,
 * validate checks the address again. It hands a valid address to emailListener along with the
 * dialog key, and otherwise keeps the dialog open.
 */
package com.talrerel.osmose.android.activities.dialogs;

import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import com.talrerel.osmose.android.carrion.R;
import com.talrerel.osmose.android.ui.callbacks.EmailCallback;

import java.io.Serializable;

/**
 * Ask for an e-mail address.
 */
public final class EmailDialog
  extends BaseDialogFragment {

  /**
   * Make a new instance.
   *
   * @param dialogKey key given back to the listener
   * @param title title of the dialog
   * @param message message of the dialog
   * @param positive positive button text
   * @return Fragment with builder
   */
  public static EmailDialog newInstance(
    final Serializable dialogKey,
    final String title,
    final String message,
    final String positive ) {
    final EmailDialog __fragment = new EmailDialog();
    final Bundle bundle = new Bundle();
    // Stored so that getDialogKey can return it with the entered address.
    bundle.putSerializable( BaseDialogFragment.DIALOG_KEY_KEY, dialogKey );
    bundle.putBoolean( DIALOG_DESTRUCTIVE_MODE_KEY, false );
    bundle.putString( TITLE_KEY, title );
    bundle.putString( MESSAGE_KEY, message );
    bundle.putString( POSITIVE_TEXT_KEY, positive );
    __fragment.setArguments( bundle );
    return __fragment;
  }


  private static boolean isValidEmail( final CharSequence target ) {
    return !TextUtils.isEmpty( target ) && Patterns.EMAIL_ADDRESS.matcher( target ).matches();
  }


  @Override
  protected final void configureBuilder( final AlertDialog.Builder builder ) {
    final View __emailView = LayoutInflater.from( getActivity() ).inflate(
      R.layout.dialog_email, null, false
    );

    emailInput = (EditText) __emailView.findViewById( R.id.fragment_email_dialog_input );
    // Only afterTextChanged does work, so the error tracks the complete text after each change.
    emailInput.addTextChangedListener( new TextWatcher() {

      @Override
      public final void beforeTextChanged(
        final CharSequence s,
        final int start,
        final int count,
        final int after ) {
      }


      @Override
      public final void onTextChanged(
        final CharSequence s,
        final int start,
        final int before,
        final int count ) {
      }


      @Override
      public final void afterTextChanged( final Editable s ) {
        if ( isValidEmail( s ) ) {
          emailInput.setError( null );
        } else {
          emailInput.setError( getString( R.string.error_bad_email_address ) );
        }
      }
    } );

    builder.setView( __emailView );
  }


  @Override
  protected final boolean validate() {
    // The listener is called here, before PositiveClickListener runs clickListener and dismisses
    // the dialog; on false the dialog stays open with the error shown.
    if ( isValidEmail( emailInput.getText() ) ) {
      emailInput.setError( null );
      emailListener.onEmailEntered( getDialogKey(), emailInput.getText().toString() );
      return true;
    } else {
      emailInput.setError( getString( R.string.error_bad_email_address ) );
      return false;
    }
  }


  /**
   * Drops the e-mail callback as well as the base click and cancel listeners.
   */
  @Override
  public final void clearListeners() {
    super.clearListeners();
    emailListener = null;
  }

  private static final String DIALOG_DESTRUCTIVE_MODE_KEY = "DestructiveModeKey";
  private static final String TITLE_KEY = "TitleKey";
  private static final String MESSAGE_KEY = "MessageKey";
  private static final String POSITIVE_TEXT_KEY = "PositiveTextKey";

  /** Dialog listeners. */
  public EmailCallback emailListener;

  /** Email input. */
  private EditText emailInput;
}
