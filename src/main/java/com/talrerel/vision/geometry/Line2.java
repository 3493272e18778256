package com.talrerel.vision.geometry;

/**
 * A line segment between two image points.
 */
public class Line2 {

    public Point2 start;
    public Point2 end;

    public Line2(final Point2 start, final Point2 end) {
        this.start = start;
        this.end = end;
    }
}
