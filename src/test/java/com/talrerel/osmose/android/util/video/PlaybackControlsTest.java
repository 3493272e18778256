/*
 * Inflates the video fragment layout, connects PlaybackControls to a real SimpleExoPlayer, and
 * clicks its views, checking the player state and play-pause label after each click. Restart is
 * disabled until playback starts. Play-pause and a tap on the video container both toggle
 * playback, restart plays from position 0, and skip calls the callback given to the constructor.
 * At the end the player is released and the main looper idled.
 */
package com.talrerel.osmose.android.util.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.google.android.exoplayer2.SimpleExoPlayer;
import com.talrerel.osmose.android.carrion.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlaybackControlsTest {

    @Test
    public void buttonsDriveThePlayer() {
        final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final View root = LayoutInflater.from(activity).inflate(R.layout.video_fragment, null);
        // A one-element array lets the lambda count skips.
        final int[] skips = new int[1];
        final PlaybackControls controls = new PlaybackControls(root, () -> skips[0]++, false);
        final SimpleExoPlayer player = new SimpleExoPlayer.Builder(activity).build();
        // The player is set directly on the field before any view is clicked.
        controls.player = player;
        final TextView playPause = root.findViewById(R.id.video_fragment_playpause);
        assertFalse(root.findViewById(R.id.video_fragment_restart).isEnabled());

        playPause.performClick();
        assertTrue(player.getPlayWhenReady());
        assertEquals("Pause", playPause.getText().toString());
        assertTrue(root.findViewById(R.id.video_fragment_restart).isEnabled());
        // Tapping the video container while playing pauses and sets the label back to Play.
        root.findViewById(R.id.video_fragment_video_container).performClick();
        assertFalse(player.getPlayWhenReady());
        assertEquals("Play", playPause.getText().toString());

        root.findViewById(R.id.video_fragment_restart).performClick();
        assertTrue(player.getPlayWhenReady());
        // Restart seeks to 0 and plays.
        assertEquals(0L, player.getCurrentPosition());
        root.findViewById(R.id.video_fragment_skip).performClick();
        assertEquals(1, skips[0]);
        // Release frees the player; idling then runs what is still queued on the main looper
        // before the test ends.
        player.release();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
