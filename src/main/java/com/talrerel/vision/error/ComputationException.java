package com.talrerel.vision.error;

/**
 * Thrown when a vision computation (segmentation, camera pose) cannot give a result.
 */
public class ComputationException extends RuntimeException {

    public ComputationException(final String message) {
        super(message);
    }
}
