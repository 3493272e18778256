/*
 * Runnable that, when run, makes the given pager update its page count; built only through the
 * static of method.
 */
package com.talrerel.osmose.android.util.views;

final class FixedPagerRunnable implements Runnable {

	private final FixedViewPager pager;

	private FixedPagerRunnable(final FixedViewPager pager) {
		this.pager = pager;
	}

	public static Runnable of(final FixedViewPager pager) {
		return new FixedPagerRunnable(pager);
	}

	@Override public final void run() {
		pager.updatePageCount();
	}
}
