package com.talrerel.osmose.core.app.exceptions;

/**
 * A configuration has no 3D model or parametric file to display.
 */
public class NoModelException extends RuntimeException {

    public NoModelException(final String message) {
        super(message);
    }
}
