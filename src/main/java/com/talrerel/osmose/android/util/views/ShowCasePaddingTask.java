/*
 * Applies a show case's computed visible rectangle as its padding when run.
 */
package com.talrerel.osmose.android.util.views;

import android.graphics.Rect;

final class ShowCasePaddingTask implements Runnable {

	private final ShowCase showCase;
	private final Rect rect;

	private ShowCasePaddingTask(final ShowCase showCase, final Rect rect) {
		this.showCase = showCase;
		this.rect = rect;
	}

	public static Runnable of(final ShowCase showCase, final Rect rect) {
		return new ShowCasePaddingTask(showCase, rect);
	}

	@Override public final void run() {
		// Right and bottom become distances from the view's edges: right 234 in a view ending at
		// 1080 gives 846.
		showCase.setPadding(rect.left, rect.top, showCase.getRight() - rect.right,
				showCase.getBottom() - rect.bottom);
	}
}
