/*
 * Holds a mutable float 3D vector, used by Element2 for position, rotation and scale and by
 * Placement for position, with equality and hashing over x, y and z through Comparisons.
 */
package com.talrerel.osmose.core.e.geometry;

import com.talrerel.osmose.core.util.Comparisons;

import java.io.Serializable;

/**
 * Floating 3D vector.
 */
public final class Vector3f implements Serializable {
    public float x, y, z;

    /**
     * Leaves x, y and z at Java's default of 0.
     */
    public Vector3f() {}

    /**
     * Copies the three components, so the new vector shares no state with other; a null other
     * throws NullPointerException.
     */
    public Vector3f(Vector3f other) {
        this(other.x, other.y, other.z);
    }

    public Vector3f(float px, float py, float pz) {
        this.x = px;
        this.y = py;
        this.z = pz;
    }

    @Override
    public final boolean equals(Object obj) {
        final boolean equal;
        if (obj == null || obj.getClass() != getClass()) {
            equal = false;
        } else {
            final var other = (Vector3f) obj;
            equal = Comparisons.equal(x, other.x) && Comparisons.equal(y, other.y) && Comparisons.equal(z, other.z);
        }
        return equal;
    }

    @Override
    public final int hashCode() {
        int hash = 0;
        hash = Comparisons.hash(hash, x);
        hash = Comparisons.hash(hash, y);
        hash = Comparisons.hash(hash, z);
        return hash;
    }
}
