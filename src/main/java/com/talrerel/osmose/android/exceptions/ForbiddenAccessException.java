package com.talrerel.osmose.android.exceptions;

/**
 * Wraps the failure of a request that the server refused with HTTP 403.
 */
public final class ForbiddenAccessException extends RuntimeException {
    public ForbiddenAccessException(final Throwable cause) {
        super(cause);
    }
}
