package com.talrerel.osmose.android.navigation.recap;

import java.io.Serializable;

/**
 * Represent an item of the recap, sorted by its order.
 */
public abstract class RecapItem implements Serializable, Comparable {

    public final RecapItemType type;
    private final int order;

    /**
     * @see Comparable#compareTo(Object)
     */
    public int compareTo(Object another) {
        RecapItem item = (RecapItem) another;
        // Sorts by order only; items with the same order compare as equal whatever their type.
        return Integer.valueOf(this.order).compareTo(item.order);
    }

    public RecapItem(RecapItemType type, int order) {
        this.type = type;
        this.order = order;
    }

    @Override public boolean equals(final Object other) {
        // Requires the same runtime class, so items of different subclasses are never equal even
        // with matching type and order.
        if (other == null || other.getClass() != getClass()) return false;

        RecapItem otherRecapItem = (RecapItem) other;

        return type.equals(otherRecapItem.type) && order == otherRecapItem.order;
    }

    /**
     * Uses the same two fields as equals, so equal items hash alike.
     */
    @Override public int hashCode() {
        int result = type.hashCode();
        result = 31 * result + order;
        return result;
    }

    /**
     * Type of item.
     *
     * @see RecapItemType#EMPTY
     * @see RecapItemType#TALREREL
     * @see RecapItemType#LICENSE_FILE
     * @see RecapItemType#SEPARATOR
     * @see RecapItemType#TEXT_VALUE
     * @see RecapItemType#TITLE
     */
    public enum RecapItemType {EMPTY, TALREREL, LICENSE_FILE, SEPARATOR, TEXT_VALUE, TITLE}

}
