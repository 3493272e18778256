/*
 * A mutable, serializable holder of two values whose equals and hashCode combine both fields and
 * accept null.
 */
package com.talrerel.osmose.core.util;

import com.google.common.base.Objects;

import java.io.Serializable;

/**
 * A pair of values.
 *
 */
public class Pair<F, S> implements Serializable {
    public F first;
    public S second;

    /**
     * Sole constructor
     *
     * @param first  The first value.
     * @param second The second value.
     */
    public Pair(final F first, final S second) {
        super();
        this.first = first;
        this.second = second;
    }

    @SuppressWarnings("unchecked")
    @Override
    public boolean equals(final Object other) {
        // Because of erasure the cast checks nothing about F and S, so pairs with equal field
        // values are equal whatever their declared types.
        if (other instanceof Pair) {
            final Pair<F, S> otherPair = (Pair<F, S>) other;
            return Objects.equal(otherPair.first, this.first)
                    && Objects.equal(otherPair.second, this.second);
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Gives first.hashCode() * 31 + second.hashCode(), matching equals; the fields are public,
        // so changing them after a pair goes into a hash set changes its hash.
        return Comparisons.hash(Comparisons.hash(0, this.first), this.second);
    }
}
