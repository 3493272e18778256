/*
 * Checked exception thrown by OAuthTokenClient when every token request attempt fails.
 */
package com.talrerel.osmose.android.api.auth;

public class AuthException extends Exception {
    public AuthException(String message) {
        super(message);
    }
}
