/*
 * Holds a mutable integer 2D point whose equality and hash are built from x, then y, through
 * Comparisons.
 */
package com.talrerel.osmose.core.e.geometry;

import com.talrerel.osmose.core.util.Comparisons;

import java.io.Serializable;

/**
 * Integer 2D point.
 */
public final class Point2i implements Serializable {
    public int x, y;

    /**
     * The default point is the origin.
     */
    public Point2i() {
        this(0, 0);
    }

    public Point2i(int x, int y) {
        set(x, y);
    }

    /**
     * Both constructors assign through this method, though callers may also write the public
     * fields directly.
     */
    public final void set(int x, int y) {
        this.x = x;
        this.y = y;
    }

    @Override
    public final boolean equals(Object obj) {
        boolean equal;
        if (obj == null || obj.getClass() != getClass()) {
            equal = false;
        } else {
            final Point2i other = (Point2i) obj;
            equal = Comparisons.equal(x, other.x) && Comparisons.equal(y, other.y);
        }
        return equal;
    }

    @Override
    public final int hashCode() {
        // Starts from 0 and folds in x, then y, in the same order that equals compares them.
        int hash = 0;
        hash = Comparisons.hash(hash, x);
        hash = Comparisons.hash(hash, y);
        return hash;
    }
}
