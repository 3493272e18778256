/*
 * Keeps help in step with a ViewPager: each time a page becomes selected, it asks the HelpPager
 * given at construction to refresh its help. The fragment is only stored.
 */
package com.talrerel.osmose.android.activities.partchooser;

import android.support.v4.view.ViewPager;

/**
 * Refreshes helpPager on each page selected.
 */
final class HelpPageListener extends ViewPager.SimpleOnPageChangeListener {

    final MainVisualizationFragment fragment;
    final HelpPager helpPager;

    HelpPageListener(final MainVisualizationFragment fragment,
                     final HelpPager pager) {
        this.fragment = fragment;
        helpPager = pager;
    }

    @Override
    public final void onPageSelected(final int i) {
        helpPager.refreshHelp();
    }
}
