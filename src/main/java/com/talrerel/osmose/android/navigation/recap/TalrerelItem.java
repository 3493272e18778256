/*
 * Recap entry holding three texts, always at order 9.
 */
package com.talrerel.osmose.android.navigation.recap;

/**
 * Represent an item of the recap with three texts.
 */
public class TalrerelItem extends RecapItem {

    public final String second;
    public final String first;
    public final String third;

    public TalrerelItem(String first, String second, String third) {
        // Every instance gets order 9, so these entries tie with each other in compareTo and sort
        // after TextValueItem entries at order 7.
        super(RecapItem.RecapItemType.TALREREL, 9);
        this.second = second;
        this.first = first;
        this.third = third;
    }

    @Override public boolean equals(final Object other) {
        if (!super.equals(other) || (other == null || other.getClass() != TalrerelItem.class)) return false;

        TalrerelItem otherTalrerelItem = (TalrerelItem) other;

        // All three texts must be equal. A null text in this item throws NullPointerException here
        // and in hashCode.
        return first.equals(otherTalrerelItem.first)
                && second.equals(otherTalrerelItem.second)
                && third.equals(otherTalrerelItem.third);
    }

    @Override public int hashCode() {
        int result;
        result = super.hashCode();
        result = 31 * result + first.hashCode();
        result = 31 * result + second.hashCode();
        result = 31 * result + third.hashCode();
        return result;
    }
}
