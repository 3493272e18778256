package com.talrerel.osmose.core.persistence.exceptions;

/** A capture could not be saved or loaded. */
public class CaptureException extends RuntimeException {

    public CaptureException(String message) {
        super(message);
    }
}
