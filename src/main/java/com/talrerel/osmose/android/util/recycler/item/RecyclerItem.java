package com.talrerel.osmose.android.util.recycler.item;

import android.support.v7.widget.RecyclerView;

import eu.davidea.flexibleadapter.items.IFlexible;

/**
 * An item of a SelectableAdapter. Only OTHER items are regular, selectable items.
 */
public interface RecyclerItem<VH extends RecyclerView.ViewHolder> extends IFlexible<VH> {

    ItemType getItemType();

    enum ItemType {
        HEADER,
        OTHER
    }
}
