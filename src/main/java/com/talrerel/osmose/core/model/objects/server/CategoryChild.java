/*
 * Gives the items a category lists a common identity, equality and order. A subclass passes its
 * type and a filled CategoryChildTempData to the constructor. prepareForCopy writes the shared
 * fields back into a fresh temp data so a copy can be built the same way. Ordering asks the
 * catalog's ItemSorting with the order the subclass picks, and reads position and name through the
 * Sortable methods.
 */
package com.talrerel.osmose.core.model.objects.server;

import com.google.common.base.Optional;
import com.talrerel.osmose.core.model.enums.SortingOrder;
import com.talrerel.osmose.core.model.enums.category_child.ChildType;
import com.talrerel.osmose.core.model.objects.runtime.ItemSorting;
import com.talrerel.osmose.core.util.Comparisons;

import java.io.Serializable;

/**
 * Base of what a category lists. Equality needs the same class, id and equalsInternal; ordering
 * follows the catalog's sorting, with id as the tie-breaker.
 */
public abstract class CategoryChild implements Comparable<CategoryChild>, ItemSorting.Sortable, Serializable {

    private final ChildType type;
    private final long id;
    private final String name;
    private final long position;
    private final Catalog catalog;
    private final Optional<Category> parent;

    protected CategoryChild(final ChildType type, final CategoryChildTempData tempData) {
        this.type = type;
        this.id = tempData.id;
        this.name = tempData.name;
        this.position = tempData.position;
        this.catalog = tempData.catalog;
        this.parent = tempData.parent;
    }

    public final ChildType type() {
        return type;
    }

    public final long id() {
        return id;
    }

    public final String name() {
        return name;
    }

    public final Catalog catalog() {
        return catalog;
    }

    public final Optional<Category> parent() {
        return parent;
    }

    public abstract ParametricConfiguration parametricConfiguration();

    /**
     * Fills the fields of this class into a copy's temp data.
     */
    protected final void prepareForCopy(final CategoryChildTempData tempData) {
        tempData.id = id;
        tempData.name = name;
        tempData.position = position;
        tempData.catalog = catalog;
        tempData.parent = parent;
    }

    protected abstract boolean equalsInternal(CategoryChild other);

    protected abstract SortingOrder sortingOrder(ItemSorting sorting);

    @Override
    public long sortingPosition() {
        return position;
    }

    @Override
    public String sortingName() {
        return name;
    }

    @Override
    public boolean equals(final Object other) {
        // The exact class must match, so instances of two different subclasses are never equal,
        // even with the same id. Subclasses add their own checks through equalsInternal.
        return other != null
            && other.getClass() == getClass()
            && ((CategoryChild) other).id == id
            && equalsInternal((CategoryChild) other);
    }

    @Override
    public int hashCode() {
        // Uses only the id, so objects that are equal always share a hash.
        return Comparisons.hash(0, id);
    }

    @Override
    public int compareTo(final CategoryChild other) {
        // When the id comparison gives 0, the sorting is skipped, in line with equals. Otherwise,
        // if this child has a catalog, the sorting decides. For example, if the ids put this child
        // first but the sorting puts the other first, the sorting's result is returned; a tie in
        // the sorting falls back to the id order. Only this child's catalog is checked.
        final int compare = Comparisons.compareNullable(id, other.id);
        if (compare != 0 && catalog != null) {
            // falls back to the id comparison when the sorting considers both equal
            final int sorted = ItemSorting.compare(this, other, sortingOrder(catalog.sorting()));
            if (sorted != 0) return sorted;
        }
        return compare;
    }

    public static class CategoryChildTempData {
        public long id;
        public String name;
        public long position;
        public Catalog catalog;
        /** The category the child was listed in, absent when read outside a category. */
        public Optional<Category> parent = Optional.absent();

        /**
         * Resets the data for reuse: the id is set to -1, the name is emptied and the parent goes
         * back to absent, clearing any earlier values.
         */
        public void initAsEmpty() {
            id = -1;
            name = "";
            position = 0;
            catalog = null;
            parent = Optional.absent();
        }
    }
}
