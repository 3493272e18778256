/*
 * Plays one progressive video URL with ExoPlayer inside a catalog fragment, with controls handled
 * by PlaybackControls. show adds one instance under TAG with the URL as a serialized VideoSource.
 * onCreate reads it along with any saved position, play state and first-play flag, and
 * onCreateView inflates the layout and builds the controls. onResume builds and prepares the
 * player, attaches the surface and starts a 500 ms progress timer; onPause stops the timer and
 * releases the player, keeping position and play state for the next onResume. Skip, or back press
 * when enabled, fades out the host's video view and removes the fragment when the fade ends.
 */
package com.talrerel.osmose.android.util.video;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.video.VideoListener;
import com.talrerel.osmose.android.activities.BaseActivity;
import com.talrerel.osmose.android.activities.screenshotator.BaseCatalogFragment;
import com.talrerel.osmose.android.carrion.R;
import com.talrerel.osmose.android.util.AppSettings;
import com.talrerel.osmose.android.util.ResourceUtils;
import com.talrerel.osmose.android.util.ViewUtils;
import com.talrerel.osmose.android.util.views.ViewAttachment;
import com.talrerel.osmose.core.app.error.ErrorReport;

import java.util.Timer;
import java.util.TimerTask;

public final class VideoFragment
        extends BaseCatalogFragment
        implements SurfaceHolder.Callback,
                   Player.EventListener,
                   VideoListener,
                   PlaybackControls.PlaybackControlsListener {

    /**
     * Bundle keys for the arguments set in show and the state written in onSaveInstanceState; TAG
     * also lets show find an existing instance.
     */
    private static final String VIDEO_KEY = "VideoFragmentVideoKey";
    private static final String BACKBEHAVIOR_KEY = "VideoFragmentBackPressBehaviorKey";
    private static final String SAVED_POSITION_KEY = "VideoFragmentSavedPositionKey";
    private static final String SAVED_PLAYSTATE_KEY = "VideoFragmentSavedPlayStateKey";
    private static final String SAVED_FIRST_PLAY_KEY = "VideoFragmentSavedFirstPlayStateKey";
    private static final String TAG = "VideoFragmentTag";
    /**
     * One bandwidth meter per fragment, shared by each player built in onResume and by its data
     * source factory.
     */
    private final DefaultBandwidthMeter bandwidthMeter;
    final VideoViews views;
    private VideoSource videoSource;
    private VideoPlayerListener playerListener;
    private SimpleExoPlayer player;
    private PlaybackControls controls;

    /**
     * Position and play state copied from the last released player, or restored from saved state,
     * and applied when onResume builds the next player.
     */
    private long savedPosition;
    private boolean playWhenReady;
    /**
     * Restored playClicked value, handed to PlaybackControls as its initial state; false on a
     * first creation.
     */
    private boolean firstPlay;
    /**
     * Set when a new player exists but has no media prepared yet.
     */
    private boolean needsSource;
    /**
     * When false, back presses go to the base fragment instead of closing the video; show always
     * passes false.
     */
    private boolean backPressClosesVideo;

    public VideoFragment() {
        backPressClosesVideo = true;
        bandwidthMeter = new DefaultBandwidthMeter();
        views = new VideoViews();
    }

    public static void show(FragmentManager fragmentManager, View container, String hlsUrl) {
        // Adding only when no fragment with TAG exists keeps repeated calls from stacking players;
        // the container's fade-in runs either way.
        if (fragmentManager.findFragmentByTag(TAG) == null) {
            final Fragment videoFragment = new VideoFragment();
            final Bundle arguments = new Bundle();
            final VideoSource videoSource = new VideoSource(hlsUrl);
            arguments.putSerializable(VIDEO_KEY, videoSource);
            arguments.putBoolean(BACKBEHAVIOR_KEY, false);
            videoFragment.setArguments(arguments);
            // commitAllowingStateLoss lets the add go through even after the activity has saved
            // its state.
            fragmentManager.beginTransaction().add(container.getId(), videoFragment, TAG).commitAllowingStateLoss();
        }
        ViewUtils.AlphaTransition.create(container, ViewUtils.AnimationType.ALPHA_IN).start();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // The host activity must implement VideoPlayerListener; otherwise attaching fails with
            // a ClassCastException naming the activity class.
            playerListener = (VideoPlayerListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(getActivity().getLocalClassName() + " must implement VideoPlayerListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        videoSource = (VideoSource) getArguments().getSerializable(VIDEO_KEY);
        backPressClosesVideo = getArguments().getBoolean(BACKBEHAVIOR_KEY, true);
        // Store mode autostarts playback by default; saved state below replaces this.
        playWhenReady = AppSettings.getBooleanParameter("STORE_MODE");

        if (savedInstanceState != null) {
            savedPosition = savedInstanceState.getLong(SAVED_POSITION_KEY, 0);
            playWhenReady = savedInstanceState.getBoolean(SAVED_PLAYSTATE_KEY, false);
            // Defaults to true here, while a fresh fragment starts with false.
            firstPlay = savedInstanceState.getBoolean(SAVED_FIRST_PLAY_KEY, true);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (container.getVisibility() != View.VISIBLE) {
            container.setVisibility(View.VISIBLE);
        }
        final View root = inflater.inflate(R.layout.video_fragment, container, false);
        // Views are bound before the controls are built, since onResume later hands
        // views.surfaceView to the player.
        views.attach(root, savedInstanceState);
        views.surfaceView.getHolder().addCallback(this);
        controls = new PlaybackControls(root, this, firstPlay);
        return root;
    }

    @Override
    public void onPause() {
        super.onPause();
        if (!AppSettings.getBooleanParameter("STORE_MODE")) {
            // In store mode the screen stays on even after the video pauses; otherwise the flag
            // set in onResume is cleared.
            getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        // The progress timer is stopped and dropped before the player is released; onResume
        // creates a new one.
        controls.progressTimer.cancel();
        controls.progressTimer.purge();
        controls.progressTimer = null;
        releasePlayer();
        // storeModeTimer is paused in onResume and resumed here, so it only runs while this
        // fragment is not in the foreground.
        BaseActivity.storeModeTimer.resume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putLong(SAVED_POSITION_KEY, savedPosition);
        // With no player the play state recorded at release is saved. The restored value replaces
        // the STORE_MODE default.
        outState.putBoolean(SAVED_PLAYSTATE_KEY, player != null ? player.getPlayWhenReady() : playWhenReady);
        // Stored as the first-play flag and passed back to PlaybackControls as firstTime after
        // recreation.
        outState.putBoolean(SAVED_FIRST_PLAY_KEY, controls != null && controls.playClicked);
    }

    @Override
    public void onResume() {
        super.onResume();
        BaseActivity.storeModeTimer.pause();
        getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // A local copy, so the timer task below keeps using these controls even after
        // onDestroyView clears the field.
        final PlaybackControls controls = this.controls;
        if (player == null) {
            // Captured before the player exists; it holds the STORE_MODE default, the restored
            // state, or the state from the last releasePlayer.
            boolean playWhenReady = this.playWhenReady;
            if (player == null) {
                final AdaptiveTrackSelection.Factory trackSelectionFactory = new AdaptiveTrackSelection.Factory();
                DefaultTrackSelector trackSelector = new DefaultTrackSelector(getContext(), trackSelectionFactory);
                final DefaultLoadControl loadControl = new DefaultLoadControl.Builder().setBufferDurationsMs(
                        20000, // Min buffer. The minimum duration of media that the player will attempt to ensure is buffered at all times.
                        60000, // Max buffer. The maximum duration of media that the player will attempt to buffer.
                        10000, // Buffer for playback. The duration of media that must be buffered for playback to start or resume following a user action such as a seek.
                        10000).build(); // Buffer for next play back. The duration of media that must be buffered for playback to resume after a rebuffer.
                player = new SimpleExoPlayer.Builder(getContext()).setTrackSelector(trackSelector).setLoadControl(loadControl)
                        .setBandwidthMeter(bandwidthMeter).build();
                player.addListener((Player.EventListener) this);
                player.addVideoListener(this);
                // Seeking before prepare restores the position saved at release, or 0 on first
                // start.
                player.seekTo(savedPosition);
                needsSource = true;
                // The controls share the new player, and the label and colors are refreshed to
                // match its play state.
                controls.player = player;
                controls.updatePlayPauseLabel();
                controls.updateButtonColors();
            }
            if (needsSource) {
                final DataSource.Factory mediaDataSourceFactory = new DefaultDataSourceFactory(getContext(), "Android-ExoPlayer", bandwidthMeter);
                // The media is built from the URL as a progressive stream with default extractors.
                MediaSource videoSource = new ProgressiveMediaSource.Factory(mediaDataSourceFactory, new DefaultExtractorsFactory())
                        .createMediaSource(MediaItem.fromUri(Uri.parse(this.videoSource.url)));
                player.prepare(videoSource);
                needsSource = false;
            }
            player.setVideoSurfaceView(views.surfaceView);
            // Playback starts only if the captured flag says so; otherwise the player loads and
            // waits for a play click.
            player.setPlayWhenReady(playWhenReady);
        }
        // The assignment inside the test records store mode on the controls, which restartPlayback
        // uses when the video ends.
        if ((controls.storeMode = AppSettings.getBooleanParameter("STORE_MODE"))) {
            // in store mode we show controls immediately, even if user did not click play yet.
            controls.playClicked = true;
            controls.updateButtonColors();
        }
        controls.progressTimer = new Timer();
        // Runs updateProgress immediately and then every 500 ms on the Timer's own thread until
        // onPause cancels it.
        controls.progressTimer.schedule(new TimerTask() {
            @Override
            public final void run() {
                controls.updateProgress();
            }
        }, 0, 500);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        views.detach();
        // onSaveInstanceState and onPlayerError check for null after this.
        controls = null;
    }

    @Override
    public void onDestroy() {
        // Releasing again here does nothing when onPause has already released the player.
        releasePlayer();
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        playerListener = null;
        super.onDetach();
    }

    @Override
    public boolean onBackPressed(){
        // Returning true marks the back press as handled.
        if (backPressClosesVideo) {
            hideFragment();
            return true;
        } else {
            return super.onBackPressed();
        }
    }

    // SurfaceHolder.Callback.
    @Override public void surfaceCreated(SurfaceHolder surfaceHolder) {/* unused */}

    @Override
    public void surfaceChanged(SurfaceHolder surfaceHolder, int i, int i1, int i2) {/* unused */}

    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {/* unused */}

    // Player.EventListener.
    @Override
    public void onPlaybackStateChanged(final int playbackState) {
        boolean showProgress = false;
        // The surface is shown the first time the player is ready while the views are attached,
        // and stays visible after that.
        if (views.attached && views.surfaceView.getVisibility() != View.VISIBLE) {
            if (playbackState == ExoPlayer.STATE_READY) {
                views.surfaceView.setVisibility(View.VISIBLE);
            }
        }
        final PlaybackControls controls = this.controls;
        switch (playbackState) {
            // Idle and ready hide the loading view.
            case ExoPlayer.STATE_IDLE:
            case ExoPlayer.STATE_READY:
                break;
            case ExoPlayer.STATE_ENDED:
                // At the end the video rewinds and keeps playing only in store mode; the skip
                // button is restyled with neutral colors and the skip label.
                controls.restartPlayback(controls.storeMode);
                final Context context = controls.skipButton.getContext();
                controls.skipButton.setBackgroundTint(ResourceUtils.getColor(context, R.color.buttons_themable_neutral_background));
                controls.skipButton.setDrawableTint(ResourceUtils.getColor(context, R.color.button_themable_neutral_top_color));
                controls.skipButton.setTopColor(ResourceUtils.getColor(context, R.color.button_themable_neutral_top_color));
                controls.skipButton.setText(context.getString(R.string.video_player_skip));
                break;
            default:
                // Any other state, such as buffering, fades in the loading view.
                showProgress = true;
                break;
        }
        controls.updatePlayPauseLabel();
        ViewUtils.AlphaTransition.create(controls.loadingView, showProgress ? ViewUtils.AnimationType.ALPHA_IN : ViewUtils.AnimationType.ALPHA_OUT).start();
    }

    @Override
    public void onPlayerError(final ExoPlaybackException e) {
        // Builds text such as "Error during video playback, url : <url>, play has been clicked"
        // and reports the cause through the host's showError.
        final StringBuilder errorMessage = new StringBuilder(50);
        errorMessage.append("Error during video playback, ");
        if (videoSource == null) {
            errorMessage.append("video was null");
        } else {
            errorMessage.append("url : ").append(Uri.parse(videoSource.url));
        }
        if (controls != null) {
            errorMessage.append(controls.playClicked ? ", play has been clicked" : ", play was not clicked yet");
        }
        ErrorReport errorReport = ErrorReport.from(e.getCause())
                .withMessage(errorMessage.toString());
        host.showError(errorReport.error);
    }

    @Override
    public void onVideoSizeChanged(final int width, final int height, final int unappliedRotationDegrees, final float pixelAspectRatio) {
        if (views.attached) {
            // Width is scaled by the pixel aspect ratio, so 1920 by 1080 with ratio 1.0 gives
            // about 1.78; a zero height falls back to 1.
            final float aspectRatio = height == 0 ? 1 : (width * pixelAspectRatio) / height;
            views.frame.setAspectRatio(aspectRatio);
        }
    }

    // Busines logic.
    private void releasePlayer() {
        if (player != null) {
            // Position and play state are kept so onResume can rebuild the player where it stopped
            // and onSaveInstanceState can save them.
            savedPosition = player.getCurrentPosition();
            playWhenReady = player.getPlayWhenReady();
            player.release();
            player = null;
        }
    }

    private void hideFragment() {
        final ViewUtils.AlphaTransition transition = ViewUtils
                .AlphaTransition
                .create(host.getVideoView(), ViewUtils.AnimationType.ALPHA_OUT);
        // The fragment is removed only when the fade-out ends, through FragmentRemover.
        transition.endAction = FragmentRemover.create(this);
        transition.start();
        // The host is told about the dismissal at once, before the fade finishes, unless the
        // fragment has already been detached.
        if (playerListener != null) {
            playerListener.onVideoDismissed();
        }
    }

    void removeFragment() {
        // Removal is skipped once the views are detached or no fragment manager is left.
        if (views.attached) {
            final FragmentManager fragmentManager = getFragmentManager();
            if (fragmentManager != null) {
                fragmentManager.beginTransaction().remove(this).commitAllowingStateLoss();
            }
        }
    }

    @Override
    public void onSkip() {
        hideFragment();
    }

    /**
     * Holds the frame and surface views of the inflated layout between onAttach2 and onDetach2;
     * the player callbacks check attached before using them.
     */
    private static final class VideoViews extends ViewAttachment {
        private AspectRatioFrameLayout frame;
        private SurfaceView surfaceView;

        @Override public void onAttach2(View root, Bundle savedInstanceState) {
            frame = (AspectRatioFrameLayout) root.findViewById(R.id.video_fragment_frame);
            surfaceView = (SurfaceView) root.findViewById(R.id.video_fragment_surface_view);
        }

        @Override public void onDetach2() {
            frame = null;
            surfaceView = null;
        }
    }

    /**
     * Implemented by the host activity; onVideoDismissed fires when the video starts hiding after
     * skip or back press.
     */
    public interface VideoPlayerListener {
        void onVideoDismissed();
    }
}
