/*
 * Public runnable that calls a loading state's animateAlpha, fading the overlay in or out by its
 * visible flag at run time.
 */
package com.talrerel.osmose.android.util.views;

public final class ShowLoadingRefreshTask implements Runnable {

	private final LoadingOverlay.LoadingState state;

	private ShowLoadingRefreshTask(final LoadingOverlay.LoadingState state) {
		this.state = state;
	}

	public static Runnable of(final LoadingOverlay.LoadingState state) {
		return new ShowLoadingRefreshTask(state);
	}

	@Override public final void run() {
		state.animateAlpha();
	}
}
