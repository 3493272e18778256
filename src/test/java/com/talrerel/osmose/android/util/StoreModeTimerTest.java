/*
 * Checks StoreModeTimer, with Robolectric's main looper clock standing in for time. Outside store
 * mode nothing is started. In store mode a home screen is started once the screen has been idle
 * long enough: more than two and at most three minutes after the last restart, by the waits traced
 * below. Pause holds the timer, and stop cancels it even right after a restart.
 */
package com.talrerel.osmose.android.util;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.talrerel.osmose.android.activities.HomeActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class StoreModeTimerTest {

    /**
     * HomeActivity starts counted by wait, cumulative over the whole test.
     */
    private int homeStarts;

    /** Lets the minutes pass, counting the home screens opened meanwhile. */
    private void wait(final int minutes) {
        // Advances the looper clock so delayed tasks that fall due within the span run. It then
        // drains every started intent so each start is counted once.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(minutes));
        Intent started;
        while ((started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            if (HomeActivity.class.getName().equals(started.getComponent().getClassName())) {
                homeStarts++;
            }
        }
    }

    /**
     * Store mode is turned off after the test so later tests do not start in it.
     */
    @After
    public void leaveStoreMode() {
        AppSettings.setBooleanParameter("STORE_MODE", false);
    }

    @Test
    public void inStoreModeAnIdleScreenGoesBackHome() {
        final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AppSettings.init(activity);
        AppSettings.setBooleanParameter("STORE_MODE", false);
        // With store mode off, 5 minutes after start bring no home screen.
        StoreModeTimer.start(activity);
        wait(5);
        assertEquals(0, homeStarts);

        AppSettings.setBooleanParameter("STORE_MODE", true);
        StoreModeTimer.start(activity);
        wait(2);
        // Restart moves the deadline. After 2 more minutes there is still no start, and one more
        // minute, 3 since restart, brings exactly one.
        StoreModeTimer.restart();
        wait(2);
        assertEquals(0, homeStarts);
        wait(1);
        assertEquals(1, homeStarts);

        StoreModeTimer.restart();
        // While paused, 3 minutes pass with no further start.
        StoreModeTimer.pause();
        wait(3);
        assertEquals(1, homeStarts);
        StoreModeTimer.resume();
        StoreModeTimer.restart();
        // Resume and restart would arm the timer again, but stop cancels it, so 3 minutes bring
        // nothing.
        StoreModeTimer.stop();
        wait(3);
        assertEquals(1, homeStarts);
    }
}
