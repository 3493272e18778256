/*
 * Forwards skip-button clicks to the PlaybackControlsListener held by PlaybackControls; in
 * VideoFragment, that onSkip call hides and then removes the fragment.
 */
package com.talrerel.osmose.android.util.video;

import android.view.View;

final class SkipClickListener implements View.OnClickListener {
    private final PlaybackControls controls;

    private SkipClickListener(PlaybackControls controls) {
        this.controls = controls;
    }

    public static View.OnClickListener create(PlaybackControls controls) {
        return new SkipClickListener(controls);
    }

    @Override public final void onClick(View view) {
        controls.listener.onSkip();
    }
}
