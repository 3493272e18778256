/*
 * Header row of the part chooser. Its model is the stored object cast to PartChooserItem, and it
 * always reports HEADER, so it is never a selectable entry.
 */
package com.talrerel.osmose.android.util.recycler.items;

import com.talrerel.osmose.core.model.objects.runtime.PartChooserItem;

import eu.davidea.viewholders.FlexibleViewHolder;

/**
 * A section header row of the part chooser's grid.
 */
public abstract class BaseItem extends PartChooserScreen<PartChooserItem, FlexibleViewHolder> {

    protected final Object item;

    protected BaseItem(final Object item) {
        this.item = item;
    }

    @Override
    public PartChooserItem getModel() {
        // Null passes the cast; any other type throws ClassCastException.
        return (PartChooserItem) item;
    }

    @Override
    public ItemType getItemType() {
        return ItemType.HEADER;
    }
}
