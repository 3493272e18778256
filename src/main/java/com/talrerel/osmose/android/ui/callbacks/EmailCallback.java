package com.talrerel.osmose.android.ui.callbacks;

/**
 * Receives the address entered in the e-mail dialog.
 */
public interface EmailCallback {

  void onEmailEntered( Object dialogKey, String email );
}
