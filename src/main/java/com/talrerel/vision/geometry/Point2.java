package com.talrerel.vision.geometry;

/**
 * A point (or vector) in image coordinates; z is used where a point of space is meant.
 */
public class Point2 {

    public float x;
    public float y;
    public float z;

    public Point2() {
    }

    public Point2(final float x, final float y) {
        this.x = x;
        this.y = y;
    }

    public Point2(final float x, final float y, final float z) {
        this.x = x;
        this.y = y;
        this.z = z;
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

    /** The vector from other to this point. */
    public Point2 subtract(final Point2 other) {
        return new Point2(x - other.x, y - other.y, z - other.z);
    }

    @Override
    public String toString() {
        return "(" + x + ", " + y + ", " + z + ")";
    }

    /** A point that could not be computed (such as one projected from behind the camera). */
    public static class Undefined extends Point2 {

        public Undefined() {
            super(Float.NaN, Float.NaN, Float.NaN);
        }
    }
}
