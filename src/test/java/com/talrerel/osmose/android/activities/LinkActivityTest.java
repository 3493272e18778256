package com.talrerel.osmose.android.activities;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class LinkActivityTest {

    @Test
    public void aDeepLinkStartsTheLauncherAndReachesTheConfiguratorIntent() {
        final Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("osmose://catalog/12"));
        final LinkActivity linkActivity = Robolectric.buildActivity(LinkActivity.class, link).setup().get();
        final Intent launch = shadowOf(linkActivity).getNextStartedActivity();
        assertEquals("com.talrerel.osmose.android.activities.SplashScreenActivity",
            launch.getComponent().getClassName());

        // A screen started from the launcher hands the link on to the configurator's intent.
        final Activity screen = Robolectric.buildActivity(Activity.class, launch).get();
        final Intent configurator = new Intent();
        LinkActivity.forwardLinkExtras(screen, configurator);
        assertEquals("osmose://catalog/12", configurator.getStringExtra("DEEP_LINK_URI"));
    }
}
