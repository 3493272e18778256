package com.talrerel.vision.error;

/**
 * Thrown when the page camera is used before a pose was computed from the page corners.
 */
public class UninitializedCameraException extends ComputationException {

    public UninitializedCameraException() {
        super("The page camera has no pose yet");
    }
}
