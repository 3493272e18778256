/*
 * Declares a search result screen that listens for furniture selection and is set up for a
 * DisplayMode.
 */
package com.talrerel.osmose.android.ui.screen;

import com.talrerel.osmose.android.activities.screenshotator.BaseCatalogFragment;
import com.talrerel.osmose.android.callbacks.FurnitureSelectionListener;

public interface SearchResultView extends ScreenFragment, FurnitureSelectionListener {
    void setScreen(BaseCatalogFragment.DisplayMode mode);
}
