/*
 * Robolectric tests that drive the white page flow end to end. photographThePage draws a grey
 * photo with a bright quadrilateral (PAGE) on a darker gradient and writes it as a PNG. It hands
 * the PNG to the capture processor, then waits until the editor mode is set and the detector holds
 * a draft. Each test then pushes a tap or hand-drawn points through the EngineCommands observers
 * and checks the detector's corners and the view state. The inherited idle and idleUntil steps let
 * queued main-thread work run before each check, so every assertion follows an idle.
 */
package com.talrerel.osmose.core.app.toolbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.PixmapIO;
import com.badlogic.gdx.math.Vector2;
import com.talrerel.osmose.core.app.listeners.ActionSource.ActionType;
import com.talrerel.osmose.core.configurator.ViewStateController.ViewState;
import com.talrerel.osmose.core.e.geometry.Vector2f;
import com.talrerel.osmose.core.model.enums.enums_3d.Mode3d;
import com.talrerel.osmose.core.model.enums.project.EnvironmentType;
import com.talrerel.osmose.core.model.objects.runtime.environments.captures.WhitePageCapture;
import com.talrerel.osmose.visualization.gdxengine.command2.EngineCommands;
import com.talrerel.osmose.visualization.gdxengine.pagetouch.PixelPoint;
import com.talrerel.vision.geometry.Point2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class WhitePageTest extends ConfiguratorTestBase {

    /** The page in the photo, clockwise with rows going down; its top and bottom sides are the short ones. */
    private static final Point2[] PAGE = {
        new Point2(121.3f, 52.6f), new Point2(214.8f, 61.2f), new Point2(236.4f, 190.7f), new Point2(98.2f, 181.5f),
    };

    /** The camera screen's photo of a white page on the floor opens the editor with it as a draft. */
    private WhitePageDetector photographThePage() throws Exception {
        // A 320 by 240 photo; the page's corners in PAGE all lie inside it.
        final Pixmap photo = new Pixmap(320, 240, Pixmap.Format.RGBA8888);
        for (int y = 0; y < 240; y++) {
            for (int x = 0; x < 320; x++) {
                // Page pixels are a flat 225. The rest is a left-to-right gradient with integer
                // division: x = 0 gives 40, and x = 319 gives 40 + 15950 / 320 = 89. Every
                // background pixel stays well below the page.
                final int level = inside(x, y) ? 225 : 40 + 50 * x / 320;
                // Packs one grey level into RGBA8888 with red, green and blue equal and alpha
                // fully opaque; for example level 225 becomes 0xE1E1E1FF.
                photo.drawPixel(x, y, level << 24 | level << 16 | level << 8 | 0xff);
            }
        }
        // The PNG goes in the Robolectric app's files directory, so each test run writes its own
        // copy.
        final File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "page.png");
        PixmapIO.writePNG(new FileHandle(file), photo);
        final WhitePageDetector detector = presenter.captureState.standardProcessor;
        // The photo is given to the processor the capture state exposes. The mode only changes
        // after the idle that follows.
        detector.capturePhoto(file, new Vector2f(4, 4), new Vector2f(4.8f, 3.6f));
        idle();
        assertEquals(Mode3d.WHITEPAGE_EDITOR, presenter.projectState.mode);
        // Reports the editor scene as loaded; the draft is only awaited after this call.
        presenter.onSceneLoaded(false);
        idleUntil(() -> detector.draft != null);
        return detector;
    }

    /**
     * A point is inside when it lies on the same side of all four edges. For edge a to b the cross
     * product (b - a) x (p - a) is non-negative for inside points, because PAGE runs clockwise
     * with y going down. Points exactly on an edge give zero and count as inside. For the centre
     * (167, 121) and the first edge: 93.5 * 68.4 - 8.6 * 45.7 is about 6002, which is positive.
     */
    private static boolean inside(final float x, final float y) {
        for (int i = 0; i < 4; i++) {
            final Point2 a = PAGE[i];
            final Point2 b = PAGE[(i + 1) % 4];
            if ((b.x - a.x) * (y - a.y) - (b.y - a.y) * (x - a.x) < 0) {
                return false;
            }
        }
        return true;
    }

    /** A tap on the page finds its corners; validating saves a capture posed above the page, and the project shows it. */
    @Test
    public void aTappedPageIsSavedAsACapturePosedFromIt() throws Exception {
        final WhitePageDetector detector = photographThePage();
        // Each busy dialog is up before its step: one shown and hidden within one main-thread step
        // makes the dialog's show listener update a window already gone (android side).
        presenter.dialogs.startProcessing();
        idle();
        // The tap is near the page's centroid (about 167.7, 121.5). Its row is given bottom-up, so
        // photo row 121 becomes 239 - 121 = 118.
        EngineCommands.observeProgress().notifyObservers(new PixelPoint(167, 239 - 121));
        idle();
        assertTrue(detector.corners.isPresent());
        assertEquals(ViewState.WHITE_PAGE_EDITION_STEP2, presenter.projectState.viewState);
        // Each detected corner must be within 4 pixels of the PAGE corner at its index or of
        // either neighbour. This accepts corners that start one position earlier or later around
        // the page.
        for (int i = 0; i < 4; i++) {
            assertTrue(detector.corners.get().first[i] + " is far from the page",
                    Math.min(PAGE[i].distance(detector.corners.get().first[i]),
                            Math.min(PAGE[(i + 1) % 4].distance(detector.corners.get().first[i]),
                                    PAGE[(i + 3) % 4].distance(detector.corners.get().first[i]))) < 4);
        }

        // Same reason as the comment above: the saving dialog is shown and idled before the
        // validate action.
        presenter.dialogs.startSaving();
        idle();
        presenter.onAction(ActionType.WHITEPAGE_VALIDATE);
        // Validation leads to the freeze mode. The scene there must be reported loaded again
        // before the project's environment is updated.
        idleUntil(() -> presenter.projectState.mode == Mode3d.FREEZE_WHITE_PAGE);
        presenter.onSceneLoaded(false);
        // Waits until the project environment has switched to a white page capture and that
        // capture exists.
        idleUntil(() -> presenter.projectState.current.project.environment().type() == EnvironmentType.WHITEPAGE_CAPTURE
                && presenter.projectState.current.project.environment().whitePageCaptures().capture().isPresent());
        final WhitePageCapture capture = presenter.projectState.current.project.environment().whitePageCaptures().capture().get();
        assertTrue(capture.id() >= 0);
        assertFalse(capture.detectedPage().isEmpty());
        // The component checked here is b; a positive value is taken as the camera being above the
        // page.
        assertTrue("the camera is above the page: " + capture.getCameraPosition().b, capture.getCameraPosition().b > 0);
        // After saving, the detector has cleared its corners and every busy dialog is gone.
        assertFalse(detector.corners.isPresent());
        assertFalse(presenter.dialogs.isBusy());
    }

    /** Corners drawn by hand are taken only as four, rows flipped, and load no scene. */
    @Test
    public void handDrawnCornersAreTakenOnlyAsFour() throws Exception {
        final WhitePageDetector detector = photographThePage();
        // Three points are ignored: no corners are set.
        EngineCommands.observeHulls().notifyObservers(Arrays.asList(new Vector2(1, 2), new Vector2(3, 4), new Vector2(5, 6)));
        idle();
        assertFalse(detector.corners.isPresent());
        EngineCommands.observeHulls().notifyObservers(Arrays.asList(new Vector2(10, 10), new Vector2(200, 10),
                new Vector2(200, 150), new Vector2(10, 150)));
        idle();
        // The first hand-drawn point (10, 10) gets its row flipped to 239 - 10 = 229, and the
        // comparison is exact.
        assertEquals(229, detector.corners.get().first[0].y, 0);
        assertEquals(ViewState.WHITE_PAGE_EDITION_STEP2, presenter.projectState.viewState);
    }
}
