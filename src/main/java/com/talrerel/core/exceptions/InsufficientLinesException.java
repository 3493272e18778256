package com.talrerel.core.exceptions;

import com.talrerel.vision.error.ComputationException;

/**
 * Thrown when too few lines are given to estimate vanishing points.
 */
public class InsufficientLinesException extends ComputationException {

    public InsufficientLinesException(final String message) {
        super(message);
    }
}
