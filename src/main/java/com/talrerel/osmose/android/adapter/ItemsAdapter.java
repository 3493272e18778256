package com.talrerel.osmose.android.adapter;

import eu.davidea.flexibleadapter.FlexibleAdapter;
import eu.davidea.flexibleadapter.items.IFlexible;

/**
 * Base of the part chooser's search panel adapter: its rows, and the presenter told each time the
 * user changes the search, so that it counts the matching items again.
 */
public abstract class ItemsAdapter<T extends IFlexible> extends FlexibleAdapter<T> {

    /** Told when the search criteria changed. */
    public interface Listener {
        void performSearchCount();
    }

    public final Listener presenter;

    ItemsAdapter(final Listener presenter) {
        super(null);
        this.presenter = presenter;
    }
}
