package com.talrerel.osmose.android.presentation.screens;

/**
 * A chooser screen told of a click on an item of its lists.
 */
public interface ChooserItemListener {
    void onItemClick(Object item, int position);
}
