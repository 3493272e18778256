package com.talrerel.osmose.android.util.recycler.items;

import android.support.v7.widget.RecyclerView;

import com.talrerel.osmose.android.util.recycler.item.ModelItem;
import com.talrerel.osmose.android.util.recycler.item.RecyclerItem;
import com.talrerel.osmose.core.model.objects.runtime.PartChooserItem;

import eu.davidea.viewholders.FlexibleViewHolder;

/**
 * A row of the part chooser's grid, showing its model (a chooser entry) in a holder of type VH.
 */
public abstract class PartChooserScreen<M, VH extends FlexibleViewHolder>
        implements RecyclerItem<RecyclerView.ViewHolder>, ModelItem, Comparable<PartChooserScreen<?, ?>> {

    @Override
    public abstract M getModel();

    /** Rows follow their sections' order; a row without entry (a spacer) comes last. */
    @Override
    public int compareTo(final PartChooserScreen<?, ?> other) {
        final Object model = getModel();
        final Object otherModel = other.getModel();
        if (model instanceof PartChooserItem && otherModel instanceof PartChooserItem) {
            return ((PartChooserItem) model).compareTo((PartChooserItem) otherModel);
        }
        return Boolean.compare(model == null, otherModel == null);
    }

    @Override
    public ItemType getItemType() {
        return ItemType.OTHER;
    }
}
