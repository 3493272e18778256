package com.talrerel.osmose.core.app.exceptions;

/**
 * A failure told to the user with the given message, caused by another failure.
 */
public class UserException extends RuntimeException {

    public UserException(final String message, final Throwable cause) {
        super(message, cause);
    }
}
