package com.talrerel.corners.finder;

import boofcv.struct.image.GrayU8;
import com.talrerel.vision.geometry.Point2;

/**
 * Finds the corners of an image.
 */
public abstract class CornerFinder {

    /**
     * Writes into the caller's corners array and returns whether corners were written.
     */
    public abstract boolean detect(final GrayU8 image, final Point2[] corners);
}
