package com.talrerel.corners.result;

import a.f.a.c_2;

public final class DetectionResult extends DetectionResultBase {
    public c_2 transform;

    /**
     * transform starts as null, so readers must check it before use.
     */
    public DetectionResult() {
        this.transform = null;
    }
}
