package com.talrerel.osmose.android.mvp.catalog.description;

import com.talrerel.osmose.core.analytics.ApplicationConfig;

/**
 * The datasheet screen, told by its presenter when the furniture's data is loaded or changed.
 */
public interface DescriptionListener {
    void updateViews();

    void onBookmarksChanged(ApplicationConfig.PanelType... affectedPanels);

    void onPresenterUpdate();

    void onDataChanged();
}
