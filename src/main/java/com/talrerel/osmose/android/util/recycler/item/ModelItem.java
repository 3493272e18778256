package com.talrerel.osmose.android.util.recycler.item;

/**
 * A list item that shows one model object.
 */
public interface ModelItem {
    Object getModel();
}
