package com.talrerel.osmose.android.util.overlays;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.talrerel.osmose.android.util.views.ViewAttachment;

/**
 * The next and previous arrows of a pager: each turns one page and shows only where there is one.
 */
public final class ArrowsController extends ViewAttachment {

	private final String name;
	private final int nextId;
	private final int previousId;
	private View next;
	private View previous;
	private ViewPager pager;

	public ArrowsController(final String name, final int nextId, final int previousId) {
		this.name = name;
		this.nextId = nextId;
		this.previousId = previousId;
	}

	@Override public void onAttach2(final View view, final Bundle savedState) {
		next = view.findViewById(nextId);
		previous = view.findViewById(previousId);
		next.setOnClickListener(v -> turn(1));
		previous.setOnClickListener(v -> turn(-1));
		if (savedState != null && savedState.containsKey(name)) {
			final boolean[] shown = savedState.getBooleanArray(name);
			show(shown[0], shown[1]);
		}
	}

	@Override public void onDetach2() {
		next.setOnClickListener(null);
		previous.setOnClickListener(null);
		next = null;
		previous = null;
		pager = null;
	}

	/** Sets the pager the arrows turn. */
	public void setPager(final ViewPager pager) {
		this.pager = pager;
	}

	/** Shows the previous arrow after the first page and the next arrow before the last. */
	public void update(final int current, final int count) {
		if (attached) {
			show(current > 0, current < count - 1);
		}
	}

	/** Keeps which arrows show, under this controller's name. */
	public void saveState(final Bundle outState) {
		if (attached) {
			outState.putBooleanArray(name, new boolean[] {
					previous.getVisibility() == View.VISIBLE, next.getVisibility() == View.VISIBLE });
		}
	}

	private void show(final boolean previousShown, final boolean nextShown) {
		previous.setVisibility(previousShown ? View.VISIBLE : View.INVISIBLE);
		next.setVisibility(nextShown ? View.VISIBLE : View.INVISIBLE);
	}

	private void turn(final int offset) {
		if (pager != null) {
			pager.setCurrentItem(pager.getCurrentItem() + offset, true);
		}
	}
}
