package com.talrerel.osmose.core.model.objects.runtime.search;

/**
 * One line of the part chooser's search form, at a position that counts every line of the form.
 * The saved selection of a line is found by its position.
 */
public abstract class SearchItem {

    /** The kinds of search lines. */
    public enum SearchItemType {
        BASIC, MULTIPLE, MULTIPLE_SUB_ITEM, SEPARATOR, STRING
    }

    public final int position;

    protected SearchItem(final int position) {
        this.position = position;
    }

    public abstract SearchItemType type();

    /** Clears what the user chose or typed on this line. */
    public abstract void reset();
}
