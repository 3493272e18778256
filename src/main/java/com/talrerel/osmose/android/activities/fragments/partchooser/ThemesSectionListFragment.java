/*
 * Ties the shared section list code to the themes chooser's screen type, and newInstance builds
 * one through withItem with the section item it is given.
 */
package com.talrerel.osmose.android.activities.fragments.partchooser;

import com.talrerel.osmose.android.navigation.SectionItem;
import com.talrerel.osmose.android.ui.screen.ScreenFragment;

/** The sections of the themes chooser. */
public final class ThemesSectionListFragment extends SectionListFragment {

    public ThemesSectionListFragment() {
        super(ScreenFragment.ScreenType.CHOOSER_THEMES);
    }

    public static ThemesSectionListFragment newInstance(final SectionItem item) {
        return withItem(new ThemesSectionListFragment(), item);
    }
}
