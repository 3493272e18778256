package com.talrerel.osmose.android.util.views;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

import com.talrerel.osmose.android.util.overlays.ArrowsController;

/**
 * Photo pager whose album arrows follow the current page and the page count.
 */
public class FixedViewPager extends ViewPager {

	private ArrowsController albumArrows;

	public FixedViewPager(final Context context) {
		this(context, null);
	}

	public FixedViewPager(final Context context, final AttributeSet attrs) {
		super(context, attrs);
		addOnPageChangeListener(new SimpleOnPageChangeListener() {
			@Override public void onPageSelected(final int position) {
				updatePageCount();
			}
		});
	}

	/**
	 * Hands the arrows that turn the pages; null removes them.
	 */
	public final void setAlbumArrows(final ArrowsController arrows) {
		albumArrows = arrows;
		if (arrows != null) {
			arrows.setPager(this);
			post(FixedPagerRunnable.of(this));
		}
	}

	/**
	 * Updates the arrows on a later frame, once the adapter's new pages are counted.
	 */
	public final void refresh() {
		post(FixedPagerRefreshRunnable.of(this));
	}

	/**
	 * Shows each arrow only where there is a page on its side.
	 */
	final void updatePageCount() {
		if (albumArrows != null) {
			final int count = getAdapter() == null ? 0 : getAdapter().getCount();
			albumArrows.update(getCurrentItem(), count);
		}
	}
}
