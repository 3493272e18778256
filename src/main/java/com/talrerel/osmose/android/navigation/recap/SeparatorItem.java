package com.talrerel.osmose.android.navigation.recap;

/**
 * Represent a simple Separator in the recap.
 */
public final class SeparatorItem extends RecapItem {

    /**
     * Equality covers only type and order, so separators at the same order are equal.
     */
    public SeparatorItem(int order) {
        super(RecapItem.RecapItemType.SEPARATOR, order);
    }
}
