/*
 * Recap entry pairing a label with its value, always at order 7.
 */
package com.talrerel.osmose.android.navigation.recap;

/**
 * Represent an item of the recap: a label and its value.
 */
public class TextValueItem extends RecapItem {

    public final String value;
    public final String label;

    public TextValueItem(String label, String value) {
        // Every instance gets order 7, so text-value entries tie with each other and sort before
        // TalrerelItem entries at 9.
        super(RecapItem.RecapItemType.TEXT_VALUE, 7);
        this.value = value;
        this.label = label;
    }

    @Override public boolean equals(final Object other) {
        if (!super.equals(other) || (other == null || other.getClass() != TextValueItem.class)) return false;

        TextValueItem otherTextValueItem = (TextValueItem) other;

        // A null label or value in this item throws NullPointerException here and in hashCode.
        return label.equals(otherTextValueItem.label) && value.equals(otherTextValueItem.value);
    }

    @Override public int hashCode() {
        int result;
        result = super.hashCode();
        result = 31 * result + label.hashCode();
        result = 31 * result + value.hashCode();
        return result;
    }
}
