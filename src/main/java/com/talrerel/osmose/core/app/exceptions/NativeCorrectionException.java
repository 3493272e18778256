/*
 * Unchecked exception for a failed native exposure correction, made from a message alone or with
 * its cause.
 */
package com.talrerel.osmose.core.app.exceptions;

/**
 * The native exposure correction failed.
 */
public class NativeCorrectionException extends RuntimeException {

    public NativeCorrectionException(final String message) {
        super(message);
    }

    public NativeCorrectionException(final String message, final Throwable cause) {
        super(message, cause);
    }
}
