package com.talrerel.osmose.android.navigation.recap;

/**
 * Represent an empty space in the recap.
 */
public final class EmptyItem extends RecapItem {

    /**
     * Equality covers only type and order, so empty items at the same order are equal.
     */
    public EmptyItem(int order) {
        super(RecapItem.RecapItemType.EMPTY, order);
    }
}
