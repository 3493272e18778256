package com.talrerel.osmose.android.ui.screens.catalog;

import com.talrerel.osmose.android.ui.screens.ScreenCallbacks;

/**
 * A catalog screen going back through its navigation stack on the back press.
 */
public interface CatalogBackListener extends ScreenCallbacks {
}
