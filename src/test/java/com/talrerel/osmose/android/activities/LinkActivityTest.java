/*
 * Follows a deep link from an empty catalog. LinkActivity, given an ACTION_VIEW intent for an
 * osmose URI, must start SplashScreenActivity. A HomeActivity built from that same intent must
 * then, once storage permission is granted and a state is stored in the settings, start
 * VisualizationActivity carrying the state and the link as extras.
 */
package com.talrerel.osmose.android.activities;

import android.Manifest;
import android.content.Intent;
import android.net.Uri;

import com.google.common.collect.ImmutableMap;
import com.talrerel.osmose.core.analytics.ApplicationController;
import com.talrerel.osmose.core.controller.ui.configurator.state.StateKey;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LinkActivityTest {

    @Test
    public void aDeepLinkReachesTheConfiguratorOpenedWithAConfiguration() {
        // Clears the shared catalog cache and its loaders so that data left by an earlier test
        // cannot change which screens open.
        ScreensFixture.emptyCatalog();
        final Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("osmose://catalog/12"));
        final LinkActivity linkActivity = Robolectric.buildActivity(LinkActivity.class, link).setup().get();
        final Intent launch = shadowOf(linkActivity).getNextStartedActivity();
        assertEquals(SplashScreenActivity.class.getName(), launch.getComponent().getClassName());

        // The screen the launcher opened asks the platform for the configurator (its storage
        // permission granted): the configuration's values and the link become the intent's extras.
        Robolectric.buildActivity(HomeActivity.class, launch).setup();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        ApplicationController.getSettings().storeValues(ImmutableMap.of(StateKey.STATE_TO_LOAD, "project-3"));
        final Intent configurator = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // The extras use the keys STATE_TO_LOAD and DEEP_LINK_URI, and the link is kept as the
        // exact URI string it arrived with.
        assertEquals(VisualizationActivity.class.getName(), configurator.getComponent().getClassName());
        assertEquals("project-3", configurator.getStringExtra("STATE_TO_LOAD"));
        assertEquals("osmose://catalog/12", configurator.getStringExtra("DEEP_LINK_URI"));
    }
}
