package com.talrerel.osmose.core.model.objects.server;

import com.talrerel.osmose.core.model.objects.runtime.ItemSorting;
import com.talrerel.osmose.core.util.Comparisons;

import java.io.Serializable;
import java.math.BigDecimal;

/** FurnitureVariant. */
public class FurnitureVariant implements ItemSorting.Sortable, Serializable, Comparable<FurnitureVariant> {

    /**
     * Equality, hashing and the id tie-break in compareTo rely on this field only.
     */
    private final long id;
    /**
     * Needed by compareTo for the catalog's variant sorting.
     */
    private final Catalog catalog;
    private final String name;
    private final String reference;
    private final long position;
    private final boolean isDefault;

    /**
     * Constructor.
     * @param id The id of the variant.
     * @param catalog The {@link Catalog} this variants belongs to. It needs it for sorting.
     * @param name The name of the variant.
     * @param reference The reference of the variant.
     * @param position The position. It is used for ordering several variants in {@code catalog}.
     * @param isDefault Whether it is the default variant.
     */
    public FurnitureVariant(
            final long id,
            final Catalog catalog,
            final String reference,
            final String name,
            final long position,
            final boolean isDefault
    ) {
        // The parameter order is reference, then name.
        this.id = id;
        this.catalog = catalog;
        this.name = name;
        this.reference = reference;
        this.position = position;
        this.isDefault = isDefault;
    }

    public long id() {
        return this.id;
    }

    public String name() {
        return this.name;
    }

    public String reference() {
        return this.reference;
    }

    public boolean isDefault() {
        return this.isDefault;
    }

    @Override
    public boolean equals(final Object other) {
        // Requires the exact FurnitureVariant class, so subclasses never compare equal. Name,
        // position and default flag are ignored.
        return other != null
               && other.getClass() == FurnitureVariant.class
               && Comparisons.equal(
                    this.id,
                    ((FurnitureVariant) other).id
                );
    }

    @Override
    public int hashCode() {
        return Comparisons.hash(0, this.id);
    }

    @Override
    public int compareTo(final FurnitureVariant o) {
        // Equal ids always give 0, matching equals, without consulting the catalog.
        final int idComparison = Comparisons.compareNullable(this.id, o.id);
        // Different variants are ordered by the catalog's sorting, falling back to the id order.
        if (idComparison != 0) {
            // Only this variant's catalog sorting is used.
            final int comparisonResult = ItemSorting.compare(this, o, this.catalog.sorting().furnitureVariants);
            if (comparisonResult != 0) return comparisonResult;
        }
        return idComparison;
    }

    @Override
    public String toString() {
        return this.name;
    }

    @Override
    public long sortingPosition() {
        return this.position;
    }

    @Override
    public String sortingName() {
        return this.name;
    }

    @Override
    public BigDecimal sortingPrice() {
        // Always zero, so price sorting never separates variants and the id order decides.
        return BigDecimal.ZERO;
    }

}
