/*
 * Carries a detection's homography in a public field that starts as null.
 */
package com.talrerel.corners.result;

import georegression.struct.homography.Homography2D_F64;

public final class DetectionResult extends DetectionResultBase {
    public Homography2D_F64 transform;

    public DetectionResult() {
        this.transform = null;
    }
}
