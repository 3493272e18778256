package com.talrerel.core.exceptions;

/**
 * Thrown when too few lines are given to estimate vanishing points.
 */
public class InsufficientLinesException extends RuntimeException {

    public InsufficientLinesException(final String message) {
        super(message);
    }
}
