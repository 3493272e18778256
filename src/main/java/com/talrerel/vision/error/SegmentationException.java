package com.talrerel.vision.error;

/**
 * Thrown when no page region is found around the tapped point.
 */
public class SegmentationException extends ComputationException {

    public SegmentationException() {
        super("No page found at the given point");
    }
}
