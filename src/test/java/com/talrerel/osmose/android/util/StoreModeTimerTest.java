package com.talrerel.osmose.android.util;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.talrerel.osmose.android.activities.HomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class StoreModeTimerTest {

    private static void wait(final int minutes) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(minutes));
    }

    @Test
    public void inStoreModeAnIdleScreenGoesBackHome() {
        final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AppSettings.init(activity);
        HomeActivity.starts = 0;
        StoreModeTimer.start(activity);
        wait(5);
        assertEquals(0, HomeActivity.starts);

        AppSettings.setBooleanParameter("STORE_MODE", true);
        StoreModeTimer.start(activity);
        wait(2);
        StoreModeTimer.restart();
        wait(2);
        assertEquals(0, HomeActivity.starts);
        wait(1);
        assertEquals(1, HomeActivity.starts);

        StoreModeTimer.restart();
        StoreModeTimer.pause();
        wait(3);
        assertEquals(1, HomeActivity.starts);
        StoreModeTimer.resume();
        StoreModeTimer.restart();
        StoreModeTimer.stop();
        wait(3);
        assertEquals(1, HomeActivity.starts);
    }
}
