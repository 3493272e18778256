/*
 * Ties the shared section list code to the shades chooser's screen type, and newInstance builds
 * one through withItem with the section item it is given.
 */
package com.talrerel.osmose.android.activities.fragments.partchooser;

import com.talrerel.osmose.android.navigation.SectionItem;
import com.talrerel.osmose.android.ui.screen.ScreenFragment;

/** The sections of the shades chooser. */
public final class ShadesSectionListFragment extends SectionListFragment {

    public ShadesSectionListFragment() {
        super(ScreenFragment.ScreenType.CHOOSER_SHADES);
    }

    public static ShadesSectionListFragment newInstance(final SectionItem item) {
        return withItem(new ShadesSectionListFragment(), item);
    }
}
