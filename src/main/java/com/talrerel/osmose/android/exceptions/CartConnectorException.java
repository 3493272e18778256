package com.talrerel.osmose.android.exceptions;

/**
 * Unchecked exception carrying the status of a server answer that was not successful.
 */
public final class CartConnectorException extends RuntimeException {
    public CartConnectorException(final String detailMessage) {
        super(detailMessage);
    }
}
