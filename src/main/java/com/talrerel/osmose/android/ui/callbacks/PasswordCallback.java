package com.talrerel.osmose.android.ui.callbacks;

/**
 * Checks the password entered in the password dialog, and is told when it was accepted.
 */
public interface PasswordCallback {

  boolean isPasswordValid( CharSequence password );

  void onPasswordAccepted( Object dialogKey );
}
