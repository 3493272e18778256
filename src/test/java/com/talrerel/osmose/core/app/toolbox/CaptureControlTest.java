/*
 * Builds on ConfiguratorTestBase, whose presenter, engine and idling helpers drive the
 * configurator through photo capture. The tests show that an AR photo delivered by the engine
 * becomes the project's user capture, that a request the engine refuses frees the busy dialog, and
 * that exposure correction previews a corrected copy of a stored photo and saves it. enter replays
 * the host's calls in scene order before each test acts: mode, then scene load, then AR state.
 * photo writes a small JPEG into the app's files so the exposure test has a real file to correct.
 */
package com.talrerel.osmose.core.app.toolbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.math.Vector3;
import com.google.common.base.Optional;
import com.talrerel.osmose.ar.core.tracking.ArState;
import com.talrerel.osmose.core.app.listeners.ExposurePreviewListener;
import com.talrerel.osmose.core.app.listeners.ProjectListener;
import com.talrerel.osmose.core.cache.CacheContext;
import com.talrerel.osmose.core.capture.persistence.CaptureManager;
import com.talrerel.osmose.core.model.enums.enums_3d.Mode3d;
import com.talrerel.osmose.core.model.enums.project.EnvironmentType;
import com.talrerel.osmose.core.model.objects.runtime.Project;
import com.talrerel.osmose.core.model.objects.runtime.environments.captures.BaseCapture.CaptureType;
import com.talrerel.osmose.core.model.objects.runtime.environments.captures.UserCapture;
import com.talrerel.osmose.visualization.gdxengine.command2.CommandFactory;
import com.talrerel.osmose.visualization.gdxengine.command2.EngineCommands;
import com.talrerel.osmose.visualization.gdxengine.interfaces.SceneObserver;
import com.talrerel.osmose.visualization.gdxengine.layout.ArStateObserver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Collections;
import java.util.Date;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class CaptureControlTest extends ConfiguratorTestBase {

    /** The host's calls once the scene shows the mode: the scene is loaded, the AR tracker's state reported. */
    private void enter(final Mode3d mode, final ArState tracking) throws Exception {
        // Mode first, then the scene load, then a wait until the dialogs are no longer busy before
        // the AR state is reported.
        presenter.setMode(mode);
        presenter.onSceneLoaded(false);
        idleUntil(() -> !presenter.dialogs.isBusy());
        // The state is both stored and announced, matching the two calls the host makes.
        presenter.setArState(tracking);
        presenter.onArStateChanged(tracking);
    }

    /**
     * In AR, a requested photo comes back from the engine with its camera pose and becomes the
     * project's capture. The tracker follows the scene here as a device's would (the Vuforia
     * stand-in refuses its licence, so it never does): the engine's loop waits meanwhile, so its
     * frames don't report the stand-in's state.
     */
    @Test
    public void anArPhotoBecomesTheProjectsCapture() throws Exception {
        // The listener keeps the project passed on update; the test waits for it and reads the
        // capture from it.
        final AtomicReference<Project> updated = new AtomicReference<>();
        presenter.registerListener(new ProjectListener() {
            @Override public void onProjectUpdated(final Project project) {
                updated.set(project);
            }
        });
        holdingTheEngine(() -> {
            enter(Mode3d.AR, ArState.AR_FOLLOWING);
            new ArStateObserver(engine()).update(ArState.AR_FOLLOWING);
            presenter.captureState.requestCapture();
            idle();
            // Flushing the queue hands the capture command to the engine; the photo observed below
            // is its answer.
            CommandFactory.instance.queue.flush();
            // the AR renderer hands the photo of the frame with the camera's pose
            final SceneObserver photo = new SceneObserver();
            // Only the y component is checked later, as the capture's camera position b of 2.
            photo.position = new Vector3(1, 2, 3);
            photo.fieldOfView = 50;
            // A tiny 8 by 6 pixmap is enough, since the test checks that a photo file is written
            // and not its pixels.
            photo.screenshot = new Pixmap(8, 6, Pixmap.Format.RGBA8888);
            EngineCommands.observeSceneState().notifyObservers(photo);
            // The project update comes after an unknown number of looper passes, so the test polls
            // for the listener instead of idling once.
            idleUntil(() -> updated.get() != null);
        });

        final UserCapture capture = updated.get().environment().userCaptures().capture().get();
        assertEquals(EnvironmentType.USER_CAPTURE, updated.get().environment().type());
        assertTrue(capture.id() >= 0);
        assertTrue(new File(capture.getOriginalPhoto().get()).exists());
        assertEquals(2, capture.getCameraPosition().b, 0);
        assertFalse(presenter.dialogs.isBusy());
    }

    /** A photo the engine refuses (its tracker lost the scene) is reported and frees the busy dialog. */
    @Test
    public void aPhotoRefusedByTheEngineFreesTheDialog() throws Exception {
        holdingTheEngine(() -> {
            enter(Mode3d.AR, ArState.AR_FOLLOWING);
            presenter.captureState.requestCapture();
            // The request opens the busy dialog at once, before any idling.
            assertTrue(presenter.dialogs.isBusy());
            idle();
            CommandFactory.instance.queue.flush();
        });
        // Outside the engine hold, idling lets the refusal reach the presenter and close the
        // dialog.
        idle();
        assertFalse(presenter.dialogs.isBusy());
    }

    /** The exposure fix previews a corrected copy of the photo, and saving keeps it as the capture's photo. */
    @Test
    public void theExposureFixPreviewsAndKeepsTheCorrectedPhoto() throws Exception {
        final Project room = new Project();
        room.environment().setType(EnvironmentType.USER_CAPTURE);
        // The project row is inserted first so its id exists to save the capture under.
        room.setId(CacheContext.getInstance().localDatabase.projectTable.insertProject(room, true));
        // An unsaved capture with id -1 whose original photo is the dark JPEG below.
        final UserCapture capture = new UserCapture(-1, Optional.of(new Date(0)));
        capture.setOriginalPhoto(Optional.of(photo("dark.jpg")));
        final CaptureManager captures = CacheContext.captureManager();
        captures.saveCaptures(CaptureType.USER, Collections.singleton(capture), room.id());
        final AtomicReference<File> preview = new AtomicReference<>();
        // The cast picks the ExposurePreviewListener overload for the method reference; each
        // previewed file lands in preview.
        presenter.registerListener((ExposurePreviewListener) preview::set);

        enter(Mode3d.EXPOSURE_FIX, ArState.AR_SEARCHING);
        presenter.getCaptureState().getExposureProcessor().setCapture(capture);
        // Setting the capture previews its original photo first.
        assertEquals(capture.getOriginalPhoto().get(), preview.get().getAbsolutePath());
        // process writes a corrected copy and previews that, so the previewed path changes once
        // the busy dialog clears.
        presenter.getCaptureState().getExposureProcessor().process();
        idleUntil(() -> !presenter.dialogs.isBusy());
        assertNotEquals(capture.getOriginalPhoto().get(), preview.get().getAbsolutePath());
        assertTrue(preview.get().exists());

        presenter.getCaptureState().getExposureProcessor().save();
        // save switches the mode to FREEZE at once; the stored photo appears later.
        assertEquals(Mode3d.FREEZE, presenter.projectState.mode);
        // Each poll reloads the captures from storage, so success proves the corrected photo was
        // saved and not just held in memory.
        idleUntil(() -> {
            room.environment().userCaptures().clear();
            captures.loadUserCaptures(room);
            return room.environment().userCaptures().capture().get().getPhoto().isPresent();
        });
        final String kept = room.environment().userCaptures().capture().get().getPhoto().get();
        // The kept path is the one correctedCapturePath derives from the original path.
        assertEquals(UserCapture.correctedCapturePath(capture.getOriginalPhoto().get()), kept);
        // Pixel (0, 0) was dark grey (40, 40, 40) in the source; a different value shows the
        // correction changed the saved image.
        assertNotEquals(Color.rgb(40, 40, 40), android.graphics.BitmapFactory.decodeFile(kept).getPixel(0, 0));
    }

    /** A dark grey photo with one lighter pixel, as a JPEG file. */
    private static String photo(final String name) throws Exception {
        final Bitmap bitmap = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.rgb(40, 40, 40));
        bitmap.setPixel(3, 3, Color.rgb(90, 90, 90));
        final File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Quality 100 keeps JPEG loss low, so the source pixels stay near the grey they were
            // drawn with.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
        }
        return file.getAbsolutePath();
    }
}
