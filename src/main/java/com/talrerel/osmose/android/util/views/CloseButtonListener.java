/*
 * Close-button handler for a show case: a click makes the same onShowCaseTap call as a tap inside
 * the target, and does nothing without a listener.
 */
package com.talrerel.osmose.android.util.views;

import android.view.View;

final class CloseButtonListener implements View.OnClickListener {

	private final ShowCase showCase;

	private CloseButtonListener(final ShowCase showCase) {
		this.showCase = showCase;
	}

	public static View.OnClickListener of(final ShowCase showCase) {
		return new CloseButtonListener(showCase);
	}

	@Override public final void onClick(final View v) {
		if (showCase.listener != null) {
			showCase.listener.onShowCaseTap(showCase);
		}
	}
}
