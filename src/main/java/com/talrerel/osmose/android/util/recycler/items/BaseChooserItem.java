package com.talrerel.osmose.android.util.recycler.items;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.talrerel.osmose.core.model.objects.runtime.PartChooserItem;

import eu.davidea.flexibleadapter.FlexibleAdapter;
import eu.davidea.viewholders.FlexibleViewHolder;

import java.util.List;

/**
 * An entry row of the part chooser's grid (its model, under its section's header), or a row
 * without model: a spacer of the given size.
 */
public abstract class BaseChooserItem extends PartChooserScreen<PartChooserItem, FlexibleViewHolder> {

    protected final Object model;
    public final BaseItem header;
    /** Whether a spacer row takes its size; its height in pixels. */
    protected final boolean enabled;
    protected final int size;

    protected BaseChooserItem(final boolean enabled, final int size) {
        this.model = null;
        this.header = null;
        this.enabled = enabled;
        this.size = size;
    }

    protected BaseChooserItem(final PartChooserItem model, final BaseItem header) {
        this.model = model;
        this.header = header;
        this.enabled = true;
        this.size = 0;
    }

    protected abstract int getLayoutId();

    protected abstract FlexibleViewHolder newViewHolder(FlexibleAdapter adapter, View view);

    protected abstract void bindViewHolder(FlexibleAdapter adapter, FlexibleViewHolder holder, int position,
            List payloads);

    protected FlexibleViewHolder onCreateViewHolder(final FlexibleAdapter adapter, final LayoutInflater inflater,
            final ViewGroup parent) {
        return newViewHolder(adapter, inflater.inflate(getLayoutId(), parent, false));
    }

    @Override
    public PartChooserItem getModel() {
        return (PartChooserItem) model;
    }

    /** A spacer is no entry: it is neither clicked nor selected. */
    @Override
    public ItemType getItemType() {
        return model == null ? ItemType.HEADER : ItemType.OTHER;
    }

    @Override
    public final int getLayoutRes() {
        return getLayoutId();
    }

    @Override
    public final RecyclerView.ViewHolder createViewHolder(final FlexibleAdapter adapter, final LayoutInflater inflater,
            final ViewGroup parent) {
        return onCreateViewHolder(adapter, inflater, parent);
    }

    @Override
    public final void bindViewHolder(final FlexibleAdapter adapter, final RecyclerView.ViewHolder holder,
            final int position, final List payloads) {
        bindViewHolder(adapter, (FlexibleViewHolder) holder, position, payloads);
    }

    /** Rows of the same entry are equal: the presenter's chosen entries find their rows. */
    @Override
    public boolean equals(final Object other) {
        return this == other
                || (other instanceof BaseChooserItem && model != null && model.equals(((BaseChooserItem) other).model));
    }

    @Override
    public int hashCode() {
        return model == null ? 0 : model.hashCode();
    }
}
