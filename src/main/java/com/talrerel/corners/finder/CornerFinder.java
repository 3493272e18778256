package com.talrerel.corners.finder;

import a.f.f.l;
import com.talrerel.vision.geometry.Point2;

/**
 * Finds the corners of an image.
 */
public abstract class CornerFinder {

    /**
     * Writes into the caller's corners array and returns whether corners were written.
     */
    public abstract boolean detect(final l image, final Point2[] corners);
}
