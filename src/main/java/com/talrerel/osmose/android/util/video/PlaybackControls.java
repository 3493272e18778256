/*
 * Connects the play/pause, restart and skip buttons, the video container and a seek bar from one
 * inflated layout to a SimpleExoPlayer that VideoFragment supplies later. VideoFragment sets
 * player, storeMode and playClicked on these controls, and creates and cancels progressTimer in
 * onResume and onPause. Until player is set, togglePlayPause and updateProgress do nothing, while
 * restartPlayback needs it set. The seek bar works in thousandths of the duration, with the
 * buffered share shown as secondary progress.
 */
package com.talrerel.osmose.android.util.video;

import android.content.Context;
import android.view.View;
import android.widget.SeekBar;

import com.google.android.exoplayer2.SimpleExoPlayer;
import com.talrerel.osmose.android.carrion.R;
import com.talrerel.osmose.android.util.ResourceUtils;
import com.talrerel.osmose.android.util.views.TalrerelButton;

import java.util.Timer;

/**
 * Handles video playback controls for the VideoFragment.  It is instantiated
 * with a View containing all of the video controls.
 */
final class PlaybackControls {
    final PlaybackControlsListener listener;
    final TalrerelButton skipButton;
    final View loadingView;
    final SeekBar seekBar;
    Timer progressTimer;
    SimpleExoPlayer player;
    /**
     * True once playback has been started by the user or by store mode; it enables restart,
     * switches the play button to opaque colors, and VideoFragment saves it to restore the
     * first-play state.
     */
    boolean playClicked;
    boolean storeMode;
    /**
     * Set while the user drags the seek bar, so the timer's updateProgress does not move the thumb
     * under the finger.
     */
    boolean seeking;
    private final TalrerelButton playPauseButton;
    private final TalrerelButton restartButton;

    PlaybackControls(final View root, final PlaybackControlsListener listener, final boolean firstTime) {
        this.listener = listener;
        playClicked = firstTime;
        restartButton = (TalrerelButton) root.findViewById(R.id.video_fragment_restart);
        playPauseButton = (TalrerelButton) root.findViewById(R.id.video_fragment_playpause);
        playPauseButton.setOnClickListener(PlayPauseClickListener.create(this));
        root.findViewById(R.id.video_fragment_restart).setOnClickListener(RestartClickListener.create(this));
        View skipButton = root.findViewById(R.id.video_fragment_skip);
        skipButton.setOnClickListener(SkipClickListener.create(this));
        this.skipButton = (TalrerelButton) skipButton;
        root.findViewById(R.id.video_fragment_video_container).setOnClickListener(VideoContainerClickListener.create(this));
        loadingView = root.findViewById(R.id.video_fragment_loadingview);
        seekBar = (SeekBar) root.findViewById(R.id.video_fragment_seekbar);
        // Progress is kept in thousandths of the video, so 1000 is the full duration.
        seekBar.setMax(1000);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public final void onStartTrackingTouch(SeekBar seekBar) {
                seeking = true;
            }

            @Override
            public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromuser) {
                // Only user drags seek; setProgress calls from updateProgress also arrive here,
                // with fromuser false, and must not trigger a seek.
                if (fromuser && player != null) {
                    // Multiplying before dividing keeps precision. For example, getDuration() of 200000 with
                    // progress 250 seeks to 50000.
                    final long duration = player.getDuration() * progress / 1000L;
                    player.seekTo((int) duration);
                }
            }

            @Override
            public final void onStopTrackingTouch(SeekBar seekBar) {
                seeking = false;
                // Refreshes the bar at once after the drag instead of waiting for the next timer
                // tick.
                updateProgress();
            }
        });
        updateButtonColors();
    }

    /**
     * When not playing, the player is stopped before the seek so it does not carry on from the
     * start; when playing, the flag is set only after the seek so playback begins at position 0.
     * VideoFragment calls this with storeMode when playback ends, so the video loops only in store
     * mode.
     */
    final void restartPlayback(final boolean play) {
        if (!play) {
            player.setPlayWhenReady(false);
        }
        player.seekTo(0L);
        if (play) {
            player.setPlayWhenReady(true);
        }
    }

    void updateProgress() {
        if (player != null && !seeking) {
            final long position = player.getCurrentPosition();
            final long duration = player.getDuration();
            if (seekBar != null) {
                // A non-positive duration, such as one not yet known, leaves the primary progress
                // alone and avoids dividing by zero. For example, position 30000 of duration
                // 120000 gives 250.
                if (duration > 0L) {
                    final long fractionPosition = position * 1000L / duration;
                    seekBar.setProgress((int) fractionPosition);
                }

                int bufferedPercent = player.getBufferedPercentage();
                // Buffered percentage 0 to 100 is scaled to the 0 to 1000 bar, so 45 becomes 450.
                seekBar.setSecondaryProgress(bufferedPercent * 10);
            }
        }
    }

    final void togglePlayPause() {
        if (player != null) {
            if (player.getPlayWhenReady()) {
                player.setPlayWhenReady(false);
            } else {
                player.setPlayWhenReady(true);
                // The first play sets playClicked and recolors the buttons once; later plays skip
                // this.
                if (!playClicked) {
                    playClicked = true;
                    updateButtonColors();
                }
            }
            updatePlayPauseLabel();
        }
    }

    final void updateButtonColors() {
        final Context context = playPauseButton.getContext();
        // Restart stays disabled until playback has been started once.
        restartButton.setEnabled(playClicked);
        if (playClicked) {
            playPauseButton.setBackgroundTint(ResourceUtils.getColor(context, R.color.buttons_background_opaque));
            playPauseButton.setDrawableTint(ResourceUtils.getColor(context, R.color.buttons_background_opaque_top_color));
            playPauseButton.setTopColor(ResourceUtils.getColor(context, R.color.buttons_background_opaque_top_color));
        } else {
            playPauseButton.setBackgroundTint(ResourceUtils.getColor(context, R.color.buttons_themable_neutral_background));
            playPauseButton.setDrawableTint(ResourceUtils.getColor(context, R.color.button_themable_neutral_top_color));
            playPauseButton.setTopColor(ResourceUtils.getColor(context, R.color.button_themable_neutral_top_color));
        }
    }

    final void updatePlayPauseLabel() {
        final boolean isPlaying = player != null && player.getPlayWhenReady();
        final Context context = skipButton.getContext();
        playPauseButton.setCompoundDrawablesWithIntrinsicBounds(isPlaying ? R.drawable.ic_action_pause : R.drawable.ic_action_play, 0, 0, 0);
        playPauseButton.setText(context.getString(isPlaying ? R.string.video_player_pause : R.string.video_player_play));
    }

    interface PlaybackControlsListener {
        void onSkip();
    }
}
