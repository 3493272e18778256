/*
 * Sends clicks on the play/pause button to PlaybackControls.togglePlayPause, which flips the
 * player's play-when-ready flag and refreshes the label; PlaybackControls builds it through
 * create.
 */
package com.talrerel.osmose.android.util.video;

import android.view.View;

final class PlayPauseClickListener implements View.OnClickListener {
    private final PlaybackControls controls;

    private PlayPauseClickListener(PlaybackControls controls) {
        this.controls = controls;
    }

    public static View.OnClickListener create(PlaybackControls controls) {
        return new PlayPauseClickListener(controls);
    }

    @Override public final void onClick(View view) {
        controls.togglePlayPause();
    }
}
