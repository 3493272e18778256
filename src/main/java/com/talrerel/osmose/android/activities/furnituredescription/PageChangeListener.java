/*
 * Records the page the user lands on in the description fragment's currentPosition, so the
 * fragment knows which pager page is showing.
 */
package com.talrerel.osmose.android.activities.furnituredescription;

import android.support.v4.view.ViewPager;

final class PageChangeListener extends ViewPager.SimpleOnPageChangeListener {

    final FurnitureDescriptionFragment2 fragment;

    PageChangeListener(final FurnitureDescriptionFragment2 fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onPageSelected(final int position) {
        fragment.currentPosition = position;
    }
}
