/*
 * Section list of the accessories chooser; its screen type is fixed to CHOOSER_ACCESSORIES, so it
 * registers with that chooser's presenter.
 */
package com.talrerel.osmose.android.activities.fragments.partchooser;

import com.talrerel.osmose.android.navigation.SectionItem;
import com.talrerel.osmose.android.ui.screen.ScreenFragment;

/** The sections of the accessories chooser. */
public final class AccessoriesSectionListFragment extends SectionListFragment {

    public AccessoriesSectionListFragment() {
        super(ScreenFragment.ScreenType.CHOOSER_ACCESSORIES);
    }

    /**
     * Sets the navigation item that the page reads when attached.
     */
    public static AccessoriesSectionListFragment newInstance(final SectionItem item) {
        return withItem(new AccessoriesSectionListFragment(), item);
    }
}
