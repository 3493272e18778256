package com.talrerel.osmose.android.exceptions;

/**
 * Unchecked exception carrying the status of a server answer that was not successful.
 */
public final class ServerResponseException extends RuntimeException {
    public ServerResponseException(final String detailMessage) {
        super(detailMessage);
    }
}
