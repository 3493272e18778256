/*
 * Pairs a position with a color and gives the pair value equality and hashing through Comparisons
 * on both fields.
 */
package com.talrerel.osmose.core.e.geometry;

import com.talrerel.osmose.core.util.Comparisons;

import java.io.Serializable;

/**
 * A placement is made of a position and a color.
 */
public final class Placement implements Serializable {
    public Vector3f position;

    public Color2 color;

    /**
     * Stores the given objects themselves, not copies, so later changes to them show through this
     * placement.
     */
    public Placement(Vector3f position, Color2 color) {
        this.position = position;
        this.color = color;
    }

    @Override
    public final boolean equals(Object obj) {
        boolean equal;
        if (obj == null || obj.getClass() != getClass()) {
            equal = false;
        } else {
            final var other = (Placement) obj;
            equal = Comparisons.equal(position, other.position) && Comparisons.equal(color, other.color);
        }
        return equal;
    }

    @Override
    public final int hashCode() {
        // The fields are public and mutable, so changing one after the placement is used as a hash
        // key changes its hash.
        int hash = 0;
        hash = Comparisons.hash(hash, position);
        hash = Comparisons.hash(hash, color);
        return hash;
    }
}
