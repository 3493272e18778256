/*
 * Runs once the show case's target is laid out, so updateTargetBounds measures its real size and
 * position.
 */
package com.talrerel.osmose.android.util.views;

final class ShowCaseTargetRunnable implements Runnable {

	private final ShowCase showCase;

	private ShowCaseTargetRunnable(final ShowCase showCase) {
		this.showCase = showCase;
	}

	public static Runnable of(final ShowCase showCase) {
		return new ShowCaseTargetRunnable(showCase);
	}

	@Override public final void run() {
		showCase.updateTargetBounds();
	}
}
