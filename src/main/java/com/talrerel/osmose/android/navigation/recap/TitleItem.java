/*
 * Recap entry showing a title at an order the caller chooses.
 */
package com.talrerel.osmose.android.navigation.recap;

/**
 * Represent a title item of the recap.
 */
public class TitleItem extends RecapItem {

    public final String title;

    public TitleItem(int order, String title) {
        super(RecapItem.RecapItemType.TITLE, order);
        this.title = title;
    }

    @Override public boolean equals(final Object other) {
        if (!super.equals(other) || (other == null || other.getClass() != TitleItem.class)) return false;

        TitleItem otherTitleItem = (TitleItem) other;

        // Titles must match on top of the base type and order; a null title throws
        // NullPointerException here and in hashCode.
        return title.equals(otherTitleItem.title);
    }

    @Override public int hashCode() {
        int result;
        result = super.hashCode();
        result = 31 * result + title.hashCode();
        return result;
    }
}
