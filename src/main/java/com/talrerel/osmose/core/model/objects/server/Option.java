/*
 * Holds an item option's optional overrides of reference, price and ecotax; each getter takes the
 * item's raw value and returns the override when it is present, else the raw value. Equality and
 * hashing cover the id and all three overrides, while the order uses the id alone.
 */
package com.talrerel.osmose.core.model.objects.server;

import com.google.common.base.Optional;
import com.talrerel.osmose.core.util.Comparisons;

import java.io.Serializable;
import java.math.BigDecimal;

/**
 * An option of an item: what it overrides of the item's reference, price and ecotax. An absent
 * override leaves the item's own value.
 */
public class Option implements Serializable, Comparable<Option> {

    private final long id;
    private final Optional<String> reference;
    private final Optional<BigDecimal> price;
    private final Optional<BigDecimal> ecotax;

    public Option(final long id,
                  final Optional<String> reference,
                  final Optional<BigDecimal> price,
                  final Optional<BigDecimal> ecotax) {
        this.id = id;
        this.reference = reference;
        this.price = price;
        this.ecotax = ecotax;
    }

    public long id() {
        return id;
    }

    /**
     * For example, with the reference absent and a raw reference of "A1", this returns "A1".
     */
    public String reference(final String rawReference) {
        return reference.or(rawReference);
    }

    /**
     * A present price wins even when the raw price is also present; the raw price is returned only
     * when this option has no price of its own.
     */
    public Optional<BigDecimal> price(final Optional<BigDecimal> rawPrice) {
        return price.isPresent() ? price : rawPrice;
    }

    public Optional<BigDecimal> ecotax(final Optional<BigDecimal> rawEcotax) {
        return ecotax.isPresent() ? ecotax : rawEcotax;
    }

    @Override
    public boolean equals(final Object other) {
        if (!(other instanceof Option)) {
            return false;
        }
        final Option option = (Option) other;
        // All four fields must match, so two options with the same id but different overrides are
        // not equal.
        return option.id == id
            && Comparisons.equal(option.reference, reference)
            && Comparisons.equal(option.price, price)
            && Comparisons.equal(option.ecotax, ecotax);
    }

    @Override
    public int hashCode() {
        // Chains the hash over the same four fields that equals compares, so equal options give
        // equal hashes.
        return Comparisons.hash(Comparisons.hash(Comparisons.hash(Comparisons.hash(0, id), reference), price), ecotax);
    }

    @Override
    public int compareTo(final Option other) {
        // Options that differ only in their overrides compare as 0 here while equals still returns
        // false.
        return Comparisons.compareNullable(id, other.id);
    }
}
