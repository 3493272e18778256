package com.talrerel.osmose.android.errors;

/**
 * Thrown when the endpoint list names fewer distinct APIs than the sync requires.
 */
public final class ApiCountException extends RuntimeException {
    public ApiCountException(final String detailMessage) {
        super(detailMessage);
    }
}
