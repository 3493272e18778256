/*
 * Adapts a value animator to a TalrerelAnimatedView: on each animation frame it passes the
 * animator to the view's updateValue, and the static of method is the only way to build one.
 */
package com.talrerel.osmose.android.util.views;

import android.animation.ValueAnimator;

final class AnimatedViewUpdater implements ValueAnimator.AnimatorUpdateListener {

	private final TalrerelAnimatedView view;

	private AnimatedViewUpdater(final TalrerelAnimatedView view) {
		this.view = view;
	}

	public static ValueAnimator.AnimatorUpdateListener of(final TalrerelAnimatedView view) {
		return new AnimatedViewUpdater(view);
	}

	@Override
	public final void onAnimationUpdate(final ValueAnimator animation) {
		view.updateValue(animation);
	}
}
