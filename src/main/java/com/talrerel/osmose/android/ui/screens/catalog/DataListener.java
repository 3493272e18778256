package com.talrerel.osmose.android.ui.screens.catalog;

/**
 * Told when the catalog controller's data (bookmarks, parametric values) changed.
 */
public interface DataListener {
    void onDataChanged();
}
