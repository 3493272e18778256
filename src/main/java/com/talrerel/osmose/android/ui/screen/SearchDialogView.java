/*
 * Declares a search dialog screen that takes barcode callbacks and applies its search. SearchInput
 * holds an absent query by default with exact matching on.
 */
package com.talrerel.osmose.android.ui.screen;

import com.google.common.base.Optional;
import com.talrerel.osmose.android.util.camera.BarcodeTrackerFactory;

public interface SearchDialogView extends ScreenFragment, BarcodeTrackerFactory.BarcodeListener {
    void applySearch();

    final class SearchInput {
        public Optional<String> query = Optional.absent();
        public boolean exactMatch = true;
    }
}
