/*
 * Posted by updateFrom when the adapter is empty; runs animateAlpha, which fades in and records
 * the start time if still visible.
 */
package com.talrerel.osmose.android.util.views;

final class ShowLoadingTask implements Runnable {

	private final LoadingOverlay.LoadingState state;

	private ShowLoadingTask(final LoadingOverlay.LoadingState state) {
		this.state = state;
	}

	public static Runnable of(final LoadingOverlay.LoadingState state) {
		return new ShowLoadingTask(state);
	}

	@Override public final void run() {
		state.animateAlpha();
	}
}
