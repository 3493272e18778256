package com.talrerel.osmose.core.model.exceptions;

/**
 * The server's catalog version is not one this app reads.
 */
public class BadVersionException extends RuntimeException {

    public BadVersionException(final String message) {
        super(message);
    }
}
