/*
 * Runs ProjectLoader.readProjectFile on files written to a temporary folder. A valid export
 * holding one empty project must start the configurator with that project in its STATE_TO_LOAD
 * extra. A file that lists no projects must reach the error callback exactly once, with a cause
 * whose message starts with Extracted 0 projects. Before loading, the success test sets a current
 * activity on AndroidController and grants read storage permission.
 */
package com.talrerel.osmose.android.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.talrerel.osmose.android.bridge.AndroidController;
import com.talrerel.osmose.android.activities.VisualizationActivity;
import com.talrerel.osmose.core.app.config.ConfigLoadOptions;
import com.talrerel.osmose.core.app.error.ErrorReport;
import com.talrerel.osmose.core.controller.ui.configurator.state.StateKey;
import com.talrerel.osmose.core.configurator2.SubscriptionRegistry;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** A project file opened in the configurator: read, its projects found, exactly one loaded. */
@RunWith(RobolectricTestRunner.class)
public class ProjectLoaderTest {

    /**
     * A fresh folder for every test; the JUnit rule deletes it afterwards.
     */
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void aProjectFileOpensTheConfiguratorWithItsProject() throws Exception {
        final File file = folder.newFile("room.proj");
        // Export version 1 with a single project named Empty room and no configurations.
        Files.write(file.toPath(), ("{\"project_export_version\":1,\"project\":{\"name\":\"Empty room\","
            + "\"configurations\":[]}}").getBytes(StandardCharsets.UTF_8));
        AndroidController.setCurrentActivity(Robolectric.buildActivity(Activity.class).setup().get());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        // The path goes in a one-element array; any reported error fails the test with its
        // message.
        ProjectLoader.readProjectFile(new SubscriptionRegistry(), error -> fail(error.message), new String[] {file.getPath()});

        Intent configurator = null;
        // The start is polled rather than expected at once. Each of up to 200 rounds idles the
        // main looper and sleeps 50 ms, about 10 seconds in all.
        for (int i = 0; i < 200 && configurator == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
            configurator = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        }
        // If no start appeared in time, configurator is still null and this line throws.
        assertEquals(VisualizationActivity.class.getName(), configurator.getComponent().getClassName());
        assertEquals("Empty room",
            ((ConfigLoadOptions) configurator.getSerializableExtra(StateKey.STATE_TO_LOAD.name())).project.name());
    }

    @Test
    public void aFileWithoutAProjectIsReportedAsAnInvalidProject() throws Exception {
        final File file = folder.newFile("empty.proj");
        // The projects array is empty, so there is nothing to extract.
        Files.write(file.toPath(), "{\"projects\": []}".getBytes(StandardCharsets.UTF_8));
        final List<ErrorReport.ErrorType> errors = new ArrayList<>();
        // errors::add collects every reported error instead of failing on it.
        ProjectLoader.readProjectFile(new SubscriptionRegistry(), errors::add, new String[] {file.getPath()});
        assertEquals(1, errors.size());
        // The message is also the assertion text, so a mismatch shows what was reported.
        assertTrue(errors.get(0).cause.getMessage(), errors.get(0).cause.getMessage().startsWith("Extracted 0 projects"));
    }
}
