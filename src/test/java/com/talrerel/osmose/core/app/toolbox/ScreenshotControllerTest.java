/*
 * Runs on ConfiguratorTestBase, so each test starts with the configurator open, its scene loaded
 * and computation work held by a test scheduler that idle() drains. Captures go through
 * presenter.getScreenshots(), and the tests wait with idleUntil for the listener or the busy
 * state. Two tests skip the engine and call ScreenshotGenerator.createOverlay or
 * ScreenshotFileFunction directly. The last test makes the engine fail by nulling SceneEngine's
 * renderLoader while holdingTheEngine keeps the engine loop waiting.
 */
package com.talrerel.osmose.core.app.toolbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.badlogic.gdx.graphics.Pixmap;
import com.google.common.base.Optional;
import com.talrerel.osmose.android.util.ScreenUtils;
import com.talrerel.osmose.core.app.listeners.ActionSource.ActionType;
import com.talrerel.osmose.core.app.listeners.ScreenshotListener;
import com.talrerel.osmose.core.configurator2.ScreenshotFileFunction;
import com.talrerel.osmose.core.configurator2.ScreenshotGenerator;
import com.talrerel.osmose.core.configurator2.ScreenshotGenerator.ScreenshotType;
import com.talrerel.osmose.core.model.ModelFixture;
import com.talrerel.osmose.core.model.objects.runtime.Configuration;
import com.talrerel.osmose.core.model.objects.runtime.LocalTag;
import com.talrerel.osmose.core.model.objects.runtime.Project;
import com.talrerel.osmose.visualization.gdxengine.command2.CommandFactory;
import com.talrerel.osmose.visualization.gdxengine.layout.SceneEngine;
import com.talrerel.osmose.visualization.gdxengine.overlay.ScreenshotOverlay;

import io.reactivex.BackpressureStrategy;
import io.reactivex.Flowable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class ScreenshotControllerTest extends ConfiguratorTestBase {

    /** The scene's screenshot is saved under a timestamped name and handed to the listeners; a second request waits for none. */
    @Test
    public void aScreenshotIsSavedAndHandedToTheListeners() throws Exception {
        // The listener lambda writes into these holders. They are read after idleUntil returns.
        final AtomicReference<File> taken = new AtomicReference<>();
        final AtomicReference<ScreenshotController.ScreenshotRequest> request = new AtomicReference<>();
        presenter.registerListener((ScreenshotListener) (file, r) -> {
            taken.set(file);
            request.set(r);
        });
        // Two captures are queued back to back. The checks below expect the first request's
        // payload and file.
        presenter.getScreenshots().capture(ScreenshotType.SCREENSHOT, ActionType.ADD_TO_CART, "payload");
        presenter.getScreenshots().capture(ScreenshotType.PROJECT, ActionType.SCREENSHOTATOR_EXPORT_JSON, null);
        idleUntil(() -> taken.get() != null);

        // The name must be 8 digits, an underscore, 9 digits and .jpg.
        assertTrue(taken.get().getName(), taken.get().getName().matches("\\d{8}_\\d{9}\\.jpg"));
        assertTrue(taken.get().exists());
        assertEquals("payload", request.get().payload);
        // The screenshots object reports the same file that was handed to the listener.
        assertEquals(Optional.of(taken.get()), presenter.getScreenshots().getFile());
        assertFalse(presenter.dialogs.isBusy());
    }

    /** An automatic screenshot of a project without furniture fails, and the failure ends the request. */
    @Test
    public void aScreenshotThatFailsEndsTheRequest() throws Exception {
        // The project holds no furniture, so this automatic capture fails. The wait ends once the
        // busy state clears.
        presenter.getScreenshots().capture(ScreenshotType.AUTOMATIC_FURNITURE, ActionType.SCREENSHOTATOR_EXPORT_JSON, null);
        idleUntil(() -> !presenter.dialogs.isBusy());
        assertFalse(presenter.screenshots.loading);
    }

    /** The project overlay shows the project's name, its customer and its user's login. */
    @Test
    public void theProjectOverlayShowsCustomerAndLogin() {
        // Overlay mode 1 is set only around createOverlay and set back to 0 right after.
        ScreenUtils.setOverlayMode(RuntimeEnvironment.getApplication(), 1);
        final Project project = new Project();
        project.setName("Kitchen");
        project.tags().add(new LocalTag(1L, "Alice", LocalTag.ProjectTagCategory.CUSTOMER_NAME.dbValue));
        project.tags().add(new LocalTag(2L, "bob", LocalTag.ProjectTagCategory.USER_LOGIN.dbValue));
        // createOverlay emits into the Flowable's emitter, and blockingFirst takes the first item
        // emitted, cast to ScreenshotOverlay.
        final ScreenshotOverlay overlay = (ScreenshotOverlay) Flowable.create(
                emitter -> ScreenshotGenerator.createOverlay(project, emitter), BackpressureStrategy.BUFFER).blockingFirst();
        ScreenUtils.setOverlayMode(RuntimeEnvironment.getApplication(), 0);

        assertTrue(overlay.linesVisible);
        assertEquals("Kitchen", overlay.lines.get(0).title);
        // Only the ending is checked: whatever comes before the name is not.
        assertTrue(overlay.lines.get(0).details, overlay.lines.get(0).details.endsWith(" Alice"));
        assertTrue(overlay.lines.get(1).details, overlay.lines.get(1).details.endsWith(" bob"));
    }

    /** Automatic screenshots are named after the configuration's reference, furniture and theme. */
    @Test
    public void automaticScreenshotsAreNamedAfterTheirConfiguration() throws Exception {
        final Configuration configuration = ModelFixture.configuration(ModelFixture.furniture(ModelFixture.catalog(), 42, "R1", "10"));
        // Each file name is built from the reference and id, R1 and 42. With no theme the name is
        // "no_theme_0". Possibilities add the configuration's hashCode. A null configuration falls
        // back to the timestamp pattern.
        assertEquals("R1_42.jpg", save(ScreenshotType.AUTOMATIC_FURNITURE, configuration).getName());
        assertEquals("no_theme_0.jpg", save(ScreenshotType.AUTOMATIC_THEME, configuration).getName());
        assertEquals("R1_42_" + configuration.hashCode() + ".jpg",
                save(ScreenshotType.AUTOMATIC_CONFIGURATION_POSSIBILITIES, configuration).getName());
        assertTrue(save(ScreenshotType.AUTOMATIC_THEME, null).getName().matches("\\d{8}_\\d{9}\\.jpg"));
    }

    private static File save(final ScreenshotType type, final Configuration configuration) throws Exception {
        // A 4x4 RGBA pixmap is enough, because only the file name is checked.
        final ScreenshotGenerator.ScreenshotRequest request = new ScreenshotGenerator.ScreenshotRequest(new Pixmap(4, 4, Pixmap.Format.RGBA8888));
        request.controllerRequest = new ScreenshotController.ScreenshotRequest(type, null, ActionType.SCREENSHOTATOR_EXPORT_JSON);
        request.configuration = configuration;
        // apply returns a pair whose first element is the saved file.
        return ScreenshotFileFunction.getInstance().apply(request).first;
    }

    /** A project screenshot the engine fails to take (its render loader gone) ends the request and its busy dialog. */
    @Test
    public void aFailedProjectScreenshotEndsTheRequest() throws Exception {
        // Reflection gives access to SceneEngine's private renderLoader.
        final Field renderLoader = SceneEngine.class.getDeclaredField("renderLoader");
        renderLoader.setAccessible(true);
        // While the engine loop waits, the capture's commands are queued and then flushed on this
        // thread with renderLoader null, so they fail here. The finally block puts the loader back
        // before the engine is released.
        holdingTheEngine(() -> {
            presenter.getScreenshots().capture(ScreenshotType.PROJECT, ActionType.ADD_TO_CART, null);
            idle();
            final Object running = renderLoader.get(engine());
            renderLoader.set(engine(), null);
            try {
                CommandFactory.instance.queue.flush();
            } finally {
                renderLoader.set(engine(), running);
            }
        });
        // Idling after the engine is released lets the failure handling finish before loading and
        // busy are checked.
        idle();
        assertFalse(presenter.screenshots.loading);
        assertFalse(presenter.dialogs.isBusy());
    }
}
