/*
 * Holds a mutable RGBA color as four public floats, with equality and hashing built from the same
 * four components through Comparisons.
 */
package com.talrerel.osmose.core.e.geometry;

import com.talrerel.osmose.core.util.Comparisons;

import java.io.Serializable;

/**
 * Floating color with red, green, blue and alpha components.
 */
public final class Color2 implements Serializable {
    public float red, green, blue, alpha;

    /**
     * The default color has red, green and blue at 0 and alpha at 1.
     */
    public Color2() {
        this(0.0F, 0.0F, 0.0F, 1.0F);
    }

    public Color2(float pRed, float pGreen, float pBlue, float pAlpha) {
        this.red = pRed;
        this.green = pGreen;
        this.blue = pBlue;
        this.alpha = pAlpha;
    }

    @Override
    public final boolean equals(Object obj) {
        final boolean equal;
        if (obj == null || obj.getClass() != getClass()) {
            equal = false;
        } else {
            final var other = (Color2) obj;

            // Components are compared in the order red, green, blue, alpha, and && stops at the
            // first mismatch.
            equal = Comparisons.equal(red, other.red)
                && Comparisons.equal(green, other.green)
                && Comparisons.equal(blue, other.blue)
                && Comparisons.equal(alpha, other.alpha);
        }
        return equal;
    }

    @Override
    public final int hashCode() {
        // Starting from 0, each component is folded into the running hash in the same order that
        // equals uses.
        int hash = 0;
        hash = Comparisons.hash(hash, red);
        hash = Comparisons.hash(hash, green);
        hash = Comparisons.hash(hash, blue);
        hash = Comparisons.hash(hash, alpha);
        return hash;
    }
}
