package com.talrerel.osmose.android.ui.callbacks;

/**
 * Receives the phone number and the chosen store's e-mail address from the phone and store dialog.
 */
public interface PhoneStoreCallback {

  void onPhoneAndStoreEntered( Object dialogKey, String phone, String storeMail );
}
