package com.talrerel.osmose.core.app.exception;

/**
 * A failure whose message is already translated for the user.
 */
public class LocalizedException extends Exception {

    public LocalizedException(final String localizedMessage, final Throwable cause) {
        super(localizedMessage, cause);
    }
}
