/*
 * Drives the screenshotator's tools inside a configurator opened on a sofa. openTools opens the
 * sofa through the inherited openSofa, grants storage access, clicks the tools control and waits
 * for the tools panel. Each test then clicks a tool button and waits until the presenter's
 * scriptExporter holds no current script before it reads the files written. The After hook puts
 * the toolbox and overlay back because the configurator is kept between tests. The shot test runs
 * both batches in each of four overlay modes and empties the screenshot folder before every batch.
 */
package com.talrerel.osmose.android.activities.screenshotator;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.view.View;
import android.view.ViewGroup;

import com.talrerel.osmose.android.activities.cart.OpenedConfigurator;
import com.talrerel.osmose.android.activities.partchooser.VisualizationControls;
import com.talrerel.osmose.android.carrion.R;
import com.talrerel.osmose.android.util.ScreenUtils;
import com.talrerel.osmose.android.util.views.layouts.TalrerelButtonLayout;
import com.talrerel.osmose.core.analytics.ApplicationController;
import com.talrerel.osmose.core.app.toolbox.ProjectPresenter;
import com.talrerel.osmose.core.app.toolbox.Toolbox;
import com.talrerel.osmose.core.configurator2.ConfiguratorHelper;
import com.talrerel.osmose.core.model.application.Model;
import com.talrerel.osmose.core.model.enums.application.ExternalDirectoryType;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.Arrays;

/** The screenshotator's tools, opened from the configurator's control, on the stand-in catalog's sofa. */
@RunWith(RobolectricTestRunner.class)
public class ScreenshotatorScriptsTest extends OpenedConfigurator {

    @After
    public void closeTools() {
        // Runs only when the inherited configurator is set, so a test that never opened one needs
        // no reset here.
        if (configurator != null) {
            // The configurator outlives the test: its tools close and the overlay is the default again.
            ApplicationController.getConfigurationService().getToolbox().setMode(Toolbox.ToolboxMode.NO_TOOLBOX);
            ScreenUtils.setOverlayMode(activity, 0);
        }
    }

    private ProjectPresenter openTools() throws Exception {
        final ProjectPresenter presenter = openSofa();
        // The report and the shots are written to external storage, so both permissions are
        // granted before any tool runs.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        // The tools control is looked up by its type in the left controls layout, and the
        // inherited clickable helper gives the view that takes the click.
        final TalrerelButtonLayout.ButtonHolder holder = ((TalrerelButtonLayout) activity.findViewById(R.id.fragment_visualization_left_controls))
                .buttonsByType.get(VisualizationControls.ControlButton.SCREENSHOTATOR_TOOLS);
        clickable(TalrerelButtonLayout.ButtonHolder.getButtonView(holder)).performClick();
        // The report button appearing shows that the tools panel has been inflated.
        await(() -> activity.findViewById(R.id.screenshotator_report_furniture) != null);
        return presenter;
    }

    /**
     * Returns the latest modification time among the folder's files, or 0 for an empty folder. It
     * is called only inside the wait, after folder.list() has been checked to be non-null, because
     * listFiles returns null for a missing folder.
     */
    private static long newest(final File folder) {
        long newest = 0;
        for (final File file : folder.listFiles()) {
            newest = Math.max(newest, file.lastModified());
        }
        return newest;
    }

    /** The report of the shown furniture has a row per option: the sofa's two shade zones. */
    @Test
    public void theFurnitureReportListsTheSofasOptions() throws Exception {
        final ProjectPresenter presenter = openTools();
        final File report = new File(Model.files().externalFileFor(ExternalDirectoryType.DOWNLOADS, "report.txt"));
        // The old report is removed so that its existence proves this run wrote it.
        report.delete();
        activity.findViewById(R.id.screenshotator_report_furniture).performClick();
        // The script ends once the report is written.
        await(() -> report.exists() && !presenter.scriptExporter.currentScript.isPresent());
        final String text = ConfiguratorHelper.readFile(report, report);
        // The report is passed as the failure message so a mismatch shows the whole text. The last
        // two rows are one per shade zone of SOFA-1, the cover and the legs.
        assertTrue(text, text.endsWith("\"shade\",\"SOFA-1\",\"100\",\"cover\"\n\"shade\",\"SOFA-1\",\"100\",\"legs\"\n"));
    }

    /** In each overlay mode, the furniture shots write the sofa's, the theme shots (on the selected sofa) one per theme. */
    @Test
    public void theBatchShotsAreWrittenInEachOverlayMode() throws Exception {
        final ProjectPresenter presenter = openTools();
        final File folder = new File(Model.files().externalDirectoryFor(ExternalDirectoryType.SCREENSHOTS));
        // Overlay modes 0 to 3 each produce the same file names, so one expected list serves all
        // four.
        for (int mode = 0; mode < 4; mode++) {
            ScreenUtils.setOverlayMode(activity, mode);
            for (final String[] shots : new String[][] {{"SOFA-1_100.jpg", "SOFA-2_103.jpg", "SOFA-3_105.jpg"}, {"Fabric_200.jpg", "Velvet_201.jpg"}}) {
                // The folder may not exist before the first shot. Emptying it makes the file count
                // equal to this batch's size.
                for (final File file : folder.exists() ? folder.listFiles() : new File[0]) {
                    file.delete();
                }
                // The first configuration is added to the selection before each batch, so the
                // theme shots have a selected sofa to render.
                presenter.getProjectState().current.selection.add(
                        presenter.getProjectState().current.project.basicConfigurations().iterator().next().instanceId());
                // The batch's first expected name picks the button: names starting with SOFA go to
                // the furniture shots, the rest to the theme shots.
                activity.findViewById(shots[0].startsWith("SOFA") ? R.id.screenshotator_photo_furniture : R.id.screenshotator_photo_themes).performClick();
                // The script ends as its last shot is taken; the shot goes on to the script once handled.
                await(() -> !presenter.scriptExporter.currentScript.isPresent() && folder.list() != null
                        && folder.list().length == shots.length && presenter.getScreenshots().getFile().isPresent()
                        && presenter.getScreenshots().getFile().get().lastModified() == newest(folder));
                final String[] written = folder.list();
                // folder.list() gives no set order, so the names are sorted before they are
                // compared with the sorted expectation.
                Arrays.sort(written);
                assertArrayEquals("overlay mode " + mode, shots, written);
            }
        }
    }
}
