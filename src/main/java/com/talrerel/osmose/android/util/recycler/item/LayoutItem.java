/*
 * Adapts FlexibleAdapter's item contract to subclasses that only name a layout, build a holder
 * from an inflated view, and bind it. The final IFlexible methods forward to these abstract ones.
 * Inflation uses the parent without attaching to it, and binding casts the RecyclerView holder
 * back to FlexibleViewHolder. An item either carries a model (id 0, never hidden) or carries no
 * model but has a hidden flag and an id.
 */
package com.talrerel.osmose.android.util.recycler.item;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

import eu.davidea.flexibleadapter.FlexibleAdapter;
import eu.davidea.viewholders.FlexibleViewHolder;

/**
 * A row built from a layout and the model it shows, the field item. Rows sort by id; rows of one
 * id (those built from a model) keep the order they were given.
 */
public abstract class LayoutItem implements RecyclerItem<RecyclerView.ViewHolder>, Comparable<LayoutItem> {

    /**
     * Null for rows made with the hidden/id constructor.
     */
    protected final Object item;
    protected final boolean hidden;
    protected final int id;

    /**
     * Builds a row without model; its id alone decides where it sorts.
     */
    protected LayoutItem(final boolean hidden, final int id) {
        this.item = null;
        this.hidden = hidden;
        this.id = id;
    }

    /**
     * A model row gets id 0, so it sorts after rows with negative ids and before rows with
     * positive ones.
     */
    protected LayoutItem(final Object item) {
        this.item = item;
        this.hidden = false;
        this.id = 0;
    }

    protected abstract int getLayoutResId();

    protected abstract FlexibleViewHolder createViewHolder(FlexibleAdapter adapter, View view);

    protected abstract void bindViewHolder(FlexibleAdapter adapter, FlexibleViewHolder holder, int position, List payloads);

    /** Inflates the layout, unattached, for createViewHolder. */
    protected FlexibleViewHolder createViewHolderFromInflater(final FlexibleAdapter adapter,
            final LayoutInflater inflater, final ViewGroup parent) {
        // attachToRoot false lets the parent's layout params apply while leaving the adding of the
        // view to the RecyclerView.
        return createViewHolder(adapter, inflater.inflate(getLayoutResId(), parent, false));
    }

    @Override
    public final int getLayoutRes() {
        return getLayoutResId();
    }

    @Override
    public final RecyclerView.ViewHolder createViewHolder(final FlexibleAdapter adapter,
            final LayoutInflater inflater, final ViewGroup parent) {
        return createViewHolderFromInflater(adapter, inflater, parent);
    }

    @Override
    public final void bindViewHolder(final FlexibleAdapter adapter, final RecyclerView.ViewHolder holder,
            final int position, final List payloads) {
        // Narrows the holder to the type that the abstract createViewHolder returns.
        bindViewHolder(adapter, (FlexibleViewHolder) holder, position, payloads);
    }

    @Override
    public int compareTo(final LayoutItem other) {
        // Only ids count: ids 2 and 5 give a negative result, and two model rows (both id 0)
        // compare as equal.
        return Integer.compare(id, other.id);
    }

    @Override
    public ItemType getItemType() {
        // Every LayoutItem counts as a regular OTHER item unless a subclass overrides this.
        return ItemType.OTHER;
    }
}
