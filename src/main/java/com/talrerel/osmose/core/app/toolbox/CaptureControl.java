package com.talrerel.osmose.core.app.toolbox;

/**
 * Controller of the photo capture tool and the pre-capture tools.
 */
public interface CaptureControl {

    void validateMask();

    void validateVerticality();

    /**
     * Restore the original camera parameters of the first user capture.
     */
    void resetVerticality();

    /**
     * The processor handling exposure fixes.
     */
    CaptureProcessor getExposureProcessor();

    WhitePageView getStandardProcessor();

    /**
     * Enum defining the capture process states.
     */
    enum CaptureState {
        NO_CURRENT_CAPTURE,
        WAITING_FOR_RESULT
    }
}
