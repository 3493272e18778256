/*
 * Pulse-animator listener for a show case: each frame invalidates only the square from center
 * minus radius to center plus radius on both axes, so the changing tint inside the circle is
 * redrawn.
 */
package com.talrerel.osmose.android.util.views;

import android.animation.ValueAnimator;

final class ShowCaseUpdateListener implements ValueAnimator.AnimatorUpdateListener {

	private final ShowCase showCase;

	private ShowCaseUpdateListener(final ShowCase showCase) {
		this.showCase = showCase;
	}

	public static ValueAnimator.AnimatorUpdateListener of(final ShowCase showCase) {
		return new ShowCaseUpdateListener(showCase);
	}

	@Override
	public final void onAnimationUpdate(
			final ValueAnimator animation) {
		showCase.invalidate(showCase.centerX - showCase.radius,
				showCase.centerY - showCase.radius,
				showCase.centerX + showCase.radius,
				showCase.centerY + showCase.radius);
	}
}
