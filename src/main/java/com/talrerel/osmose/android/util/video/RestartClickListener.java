/*
 * Sends restart-button clicks to PlaybackControls.restartPlayback(true), which seeks the player to
 * the start and sets it to play.
 */
package com.talrerel.osmose.android.util.video;

import android.view.View;

final class RestartClickListener implements View.OnClickListener {
	private final PlaybackControls controls;

	private RestartClickListener(PlaybackControls controls) {
		this.controls = controls;
	}

	public static View.OnClickListener create(PlaybackControls controls) {
		return new RestartClickListener(controls);
	}

	@Override public final void onClick(View view) {
		controls.restartPlayback(true);
	}
}
