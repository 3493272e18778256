/*
 * Runs the screenshotator's report, Blender export and project export buttons on a HomeActivity,
 * with the fixture catalog plus one synced structure row. Each file is deleted first, and after
 * the click the test idles until the file exists. The project state's current configuration set is
 * shared, so it is captured before the try and cleared in finally. The Blender export runs twice:
 * first with nothing selected, to show the report job still runs after it, and then with a
 * selected sofa, to show it writes a per-part folder.
 */
package com.talrerel.osmose.android.activities.screenshotator;

import static com.talrerel.osmose.core.cache.CatalogFixture.json;
import static com.talrerel.osmose.core.cache.CatalogFixture.sync;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import com.talrerel.osmose.android.activities.HomeActivity;
import com.talrerel.osmose.android.activities.ScreensFixture;
import com.talrerel.osmose.android.carrion.R;
import com.talrerel.osmose.core.analytics.ApplicationController;
import com.talrerel.osmose.core.app.config.ConfigLoadOptions;
import com.talrerel.osmose.core.cache.sync.DatabaseCache;
import com.talrerel.osmose.core.configurator2.ConfiguratorHelper;
import com.talrerel.osmose.core.model.ModelFixture;
import com.talrerel.osmose.core.model.application.Model;
import com.talrerel.osmose.core.model.enums.application.ExternalDirectoryType;
import com.talrerel.osmose.core.model.objects.runtime.Configuration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

/** The screenshotator's buttons run the configurator's report and export jobs (Blender, project), which write their files. */
@RunWith(RobolectricTestRunner.class)
public class ScreenshotatorTest {

    /**
     * Resolves a file name in the external downloads directory, where all three jobs write.
     */
    private static File download(final String name) {
        return new File(Model.files().externalFileFor(ExternalDirectoryType.DOWNLOADS, name));
    }

    @Test
    public void theReportBlenderAndProjectButtonsWriteTheirFilesAndABlenderExportOfNothingBlocksNone() throws Exception {
        final DatabaseCache cache = ScreensFixture.fillCatalog();
        sync(cache, DatabaseCache.CacheTable.STRUCTURES, json("id", 1, "name", "Frame", "reference", "FRAME", "price", 5, "catalog_id", 1));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        // Captured outside the try so that finally can reset the shared project, its name and its
        // selection even when an assertion fails.
        final ConfigLoadOptions current = ApplicationController.getConfigurationService().getProjectState().current;
        try {
            final HomeActivity activity = Robolectric.buildActivity(HomeActivity.class).setup().get();
            // commitNow makes the fragment's buttons findable straight away, with no extra idling.
            activity.getSupportFragmentManager().beginTransaction()
                    .add(R.id.activity_overlay_container, ScreenshotatorFragment.newInstance()).commitNow();
            final File report = download("report.txt");
            report.delete();
            // With nothing selected, the Blender export has nothing to export and leaves the other jobs free.
            activity.findViewById(R.id.screenshotator_export_blender).performClick();
            // The report job is clicked straight after the empty Blender export. The report
            // appearing shows that the export did not keep the job slot busy.
            activity.findViewById(R.id.screenshotator_report_all).performClick();
            ScreensFixture.idleUntil(report::exists);
            final String text = ConfiguratorHelper.readFile(report, report);
            // Only the header row is checked, since the report covers the whole catalog.
            assertTrue(text, text.startsWith("\"opt_type\",\"furniture_reference\""));

            // The selected configuration is exported for Blender: a folder per part.
            final Configuration sofa = ModelFixture.configuration(ModelFixture.furniture(ModelFixture.catalog(), 42, "SOFA", "10"));
            // The export works on the selection, so the sofa is both added to the project and
            // selected.
            current.project.addConfiguration(sofa);
            current.selection.add(sofa.instanceId());
            // The export writes into a folder named after the sofa's reference. Its structure file
            // is deleted first, so its presence proves this run wrote it.
            final File structure = new File(download(sofa.reference()), "__STRUCT.txt");
            structure.delete();
            activity.findViewById(R.id.screenshotator_export_blender).performClick();
            ScreensFixture.idleUntil(structure::exists);
            assertTrue(structure.exists());

            // The project file takes its name from the project, so Screens gives Screens.proj with
            // the name quoted inside.
            current.project.setName("Screens");
            final File project = download("Screens.proj");
            project.delete();
            activity.findViewById(R.id.screenshotator_export_project).performClick();
            ScreensFixture.idleUntil(project::exists);
            assertTrue(ConfiguratorHelper.readFile(project, project).contains("\"Screens\""));
        } finally {
            current.project.clear();
            current.project.setName("");
            current.selection.clear();
        }
    }
}
