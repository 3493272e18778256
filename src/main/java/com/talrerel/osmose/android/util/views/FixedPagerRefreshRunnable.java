/*
 * Runnable that asks the given pager to recompute its page count when run; instances come only
 * from the static of method.
 */
package com.talrerel.osmose.android.util.views;

final class FixedPagerRefreshRunnable implements Runnable {

	private final FixedViewPager pager;

	private FixedPagerRefreshRunnable(final FixedViewPager pager) {
		this.pager = pager;
	}

	public static Runnable of(final FixedViewPager pager) {
		return new FixedPagerRefreshRunnable(pager);
	}

	@Override public final void run() {
		pager.updatePageCount();
	}
}
