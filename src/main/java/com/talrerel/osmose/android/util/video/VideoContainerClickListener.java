/*
 * Makes a tap anywhere on the video container act like the play/pause button by calling
 * PlaybackControls.togglePlayPause on the shared controls.
 */
package com.talrerel.osmose.android.util.video;

import android.view.View;

final class VideoContainerClickListener implements View.OnClickListener {
    private final PlaybackControls controls;

    private VideoContainerClickListener(PlaybackControls controls) {
        this.controls = controls;
    }

    public static View.OnClickListener create(PlaybackControls controls) {
        return new VideoContainerClickListener(controls);
    }

    @Override public final void onClick(View view) {
        controls.togglePlayPause();
    }
}
