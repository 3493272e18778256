package com.talrerel.osmose.core.app.exceptions;

/**
 * A failure whose message is shown to the user as it is.
 */
public class UserMessageException extends RuntimeException {

    public UserMessageException(final String message) {
        super(message);
    }
}
