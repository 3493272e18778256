package com.talrerel.vision.geometry;

/**
 * A point (or 2D vector) in image coordinates.
 */
public class Point2 {

    public float x;
    public float y;

    public Point2() {
    }

    public Point2(final float x, final float y) {
        this.x = x;
        this.y = y;
    }

    public void set(final float x, final float y) {
        this.x = x;
        this.y = y;
    }

    /** Euclidean distance to another point. */
    public float distance(final Point2 other) {
        final float dx = other.x - x;
        final float dy = other.y - y;
        return (float) Math.sqrt(dx * dx + dy * dy);
    }

    /** Length of this point taken as a vector from the origin. */
    public float length() {
        return (float) Math.sqrt(x * x + y * y);
    }
}
