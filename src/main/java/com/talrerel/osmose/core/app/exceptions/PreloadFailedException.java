package com.talrerel.osmose.core.app.exceptions;

/**
 * A file of a configuration could not be downloaded before display.
 */
public class PreloadFailedException extends RuntimeException {

    public PreloadFailedException(final Throwable cause) {
        super(cause);
    }
}
