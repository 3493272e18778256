/*
 * Asks for a phone number and a store, both filled in from the last values saved in AppSettings.
 * configureBuilder fills the spinner with a placeholder followed by the store names. It also loads
 * the matching mail addresses into a list that validate indexes by spinner position. On the
 * positive button, validate checks both inputs and saves the current values whether or not they
 * pass. It calls phoneStoreListener only when both inputs are valid.
 */
package com.talrerel.osmose.android.activities.dialogs;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.common.collect.Lists;
import com.talrerel.osmose.android.carrion.R;
import com.talrerel.osmose.android.ui.callbacks.PhoneStoreCallback;
import com.talrerel.osmose.android.util.AppSettings;
import com.talrerel.osmose.android.util.ProjectOpener;

import java.io.Serializable;
import java.util.Arrays;
import java.util.List;

/**
 * Ask for a phone number and a store.
 */
public final class PhoneStoreDialog
  extends BaseDialogFragment {

  /**
   * Make a new instance.
   *
   * @param dialogKey key given back to the listener
   * @param title title of the dialog
   * @param positive positive button text
   * @return Fragment with builder
   */
  public static PhoneStoreDialog newInstance(
    final Serializable dialogKey,
    final String title,
    final String positive ) {
    final PhoneStoreDialog __fragment = new PhoneStoreDialog();
    final Bundle bundle = new Bundle();
    bundle.putSerializable( BaseDialogFragment.DIALOG_KEY_KEY, dialogKey );
    bundle.putBoolean( DIALOG_DESTRUCTIVE_MODE_KEY, false );
    bundle.putString( TITLE_KEY, title );
    bundle.putString( POSITIVE_TEXT_KEY, positive );
    __fragment.setArguments( bundle );
    return __fragment;
  }


  @Override
  protected final boolean validate() {
    // __phone stays empty unless the number passes, so an empty string is what gets saved after a
    // failed check.
    String __phone = "";
    String __store = null;
    boolean __valid = true;

    // Phone
    if ( phoneStoreListener != null ) {
      final CharSequence phone = phoneInput.getText();
      // The number must be exactly 10 characters and match Patterns.PHONE; "0612345678" passes,
      // while "+33612345678" fails on length.
      if ( TextUtils.isEmpty( phone ) || !( phone.length() == 10 && Patterns.PHONE.matcher( phone ).matches() ) ) {
        __valid = false;
        phoneInput.setError( getString( R.string.error_bad_phone_number ) );
      } else {
        __phone = phoneInput.getText().toString();
        phoneInput.setError( null );
      }
    } else {
      // Without a listener the number is treated as invalid whatever was typed.
      __valid = false;
      phoneInput.setError( getString( R.string.error_bad_phone_number ) );
    }

    // Store
    if ( storeSpinner.getSelectedItemPosition() > 0 ) {
      // Position 0 is the placeholder, so spinner position p maps to mail address p - 1; position
      // 2 gives the address at index 1. The two arrays must therefore list stores in the same
      // order.
      __store = storeMailAddresses.get( storeSpinner.getSelectedItemPosition() - 1 );
    } else {
      // The selected view is the TextView inflated from simple_spinner_item; an empty error string
      // still shows the error marker, and the text turns red.
      final TextView errorText = (TextView) storeSpinner.getSelectedView();
      if ( errorText != null ) {
        errorText.setError( "" );
        errorText.setTextColor( Color.RED );
      }
      __valid = false;
    }

    // Both values are saved before the validity check, so even a failed attempt overwrites the
    // stored number and store position.
    AppSettings.setStringParameter( getContext(), "LAST_PHONE_NUMBER", __phone );
    AppSettings.setIntegerParameter( getContext(), "LAST_SELECTED_STORE", storeSpinner.getSelectedItemPosition() );

    // __store is non-null here, because __valid is still true only when a store beyond the
    // placeholder was selected.
    if ( __valid ) {
      phoneStoreListener.onPhoneAndStoreEntered( getDialogKey(), __phone, __store );
    }
    return __valid;
  }


  @Override
  protected final void configureBuilder( final AlertDialog.Builder builder ) {
    final View __phoneView = LayoutInflater.from( getActivity() ).inflate(
      R.layout.dialog_phone_and_store, null, false
    );

    // The validation text comes from ProjectOpener rather than from the layout.
    final TextView __validation = (TextView) __phoneView.findViewById( R.id.fragment_phone_and_store_validation );
    __validation.setText( ProjectOpener.getString( getContext(), ProjectOpener.StringKey.PHONE_AND_STORE_VALIDATION ) );

    phoneInput = (EditText) __phoneView.findViewById( R.id.fragment_phone_and_store_phone );
    storeSpinner = (Spinner) __phoneView.findViewById( R.id.fragment_phone_and_store_store );

    // Retrieve store emails, then the store names behind an unselected item
    storeMailAddresses.addAll( Arrays.asList( getResources().getStringArray( R.array.store_mail_address ) ) );
    // The placeholder goes first, so the store names start at position 1.
    final List<String> __stores = Lists.newArrayList( getString( R.string.no_store_selected ) );
    __stores.addAll( Arrays.asList( getResources().getStringArray( R.array.store_names ) ) );
    // Create the spinner adapter
    final ArrayAdapter<String> storesAdapter = new ArrayAdapter<>( getActivity(), android.R.layout.simple_spinner_item );
    storesAdapter.addAll( __stores );
    storesAdapter.setDropDownViewResource( android.R.layout.simple_spinner_dropdown_item );

    storeSpinner.setAdapter( storesAdapter );

    // Restores the number from the last validate call, which is empty after a failed check.
    phoneInput.setText( AppSettings.getStringParameter( getContext(), "LAST_PHONE_NUMBER" ) );

    final int __lastSelectedStore = AppSettings.getIntegerParameter( getContext(), "LAST_SELECTED_STORE" );
    // A stored position past the end of the list, for example 6 when there are only five stores
    // plus the placeholder, falls back to the placeholder at 0.
    storeSpinner.setSelection( __lastSelectedStore >= __stores.size() ? 0 : __lastSelectedStore );

    builder.setView( __phoneView );
  }


  /**
   * Also drops the phone and store callback.
   */
  @Override
  public final void clearListeners() {
    super.clearListeners();
    phoneStoreListener = null;
  }

  private static final String DIALOG_DESTRUCTIVE_MODE_KEY = "DestructiveModeKey";
  private static final String TITLE_KEY = "TitleKey";
  private static final String POSITIVE_TEXT_KEY = "PositiveTextKey";

  /** Dialog listeners. */
  public PhoneStoreCallback phoneStoreListener;

  /** Store choice. */
  private Spinner storeSpinner;

  /** Telephone input. */
  private EditText phoneInput;
  /** Recipient list. */
  private final List<String> storeMailAddresses = Lists.newArrayList();
}
