/*
 * Posted by LoadingState.hide after the minimum display delay; runs animateAlpha, which fades the
 * overlay out if it is still not visible then.
 */
package com.talrerel.osmose.android.util.views;

final class HideLoadingTask implements Runnable {

	private final LoadingOverlay.LoadingState state;

	private HideLoadingTask(final LoadingOverlay.LoadingState state) {
		this.state = state;
	}

	public static Runnable of(final LoadingOverlay.LoadingState state) {
		return new HideLoadingTask(state);
	}

	@Override public final void run() {
		state.animateAlpha();
	}
}
