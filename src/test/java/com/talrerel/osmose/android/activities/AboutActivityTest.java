/*
 * Builds the about screen and checks the texts shown in its name and version views.
 */
package com.talrerel.osmose.android.activities;

import android.widget.TextView;

import com.talrerel.osmose.android.carrion.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class AboutActivityTest {

    @Test
    public void showsTheAppNameAndTheManifestVersion() {
        // setup() creates, starts and resumes the activity, so its layout is inflated and filled
        // in before the views are read.
        final AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        assertEquals("Osmose", ((TextView) about.findViewById(R.id.about_name)).getText().toString());
        assertEquals("Version 1.0", ((TextView) about.findViewById(R.id.about_version)).getText().toString());
    }
}
