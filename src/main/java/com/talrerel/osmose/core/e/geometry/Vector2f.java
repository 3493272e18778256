/*
 * Holds a mutable float 2D vector with equality and hashing built from x, then y, through
 * Comparisons.
 */
package com.talrerel.osmose.core.e.geometry;

import com.talrerel.osmose.core.util.Comparisons;

import java.io.Serializable;

/**
 * Floating 2D vector.
 */
public final class Vector2f implements Serializable {
    public float x, y;

    /**
     * Defaults to the zero vector.
     */
    public Vector2f() {
        this(0.0F, 0.0F);
    }

    public Vector2f(float x, float y) {
        set(x, y);
    }

    /**
     * The constructors assign through this method; the fields are public, so callers may also
     * write them directly.
     */
    public final void set(float x, float y) {
        this.x = x;
        this.y = y;
    }

    @Override
    public final boolean equals(Object obj) {
        boolean equal;
        if (obj == null || obj.getClass() != getClass()) {
            equal = false;
        } else {
            final Vector2f other = (Vector2f) obj;
            equal = Comparisons.equal(x, other.x) && Comparisons.equal(y, other.y);
        }
        return equal;
    }

    @Override
    public final int hashCode() {
        // Starts at 0 and folds in x, then y, in the same order that equals checks them.
        int hash = 0;
        hash = Comparisons.hash(hash, x);
        hash = Comparisons.hash(hash, y);
        return hash;
    }
}
