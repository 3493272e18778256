package com.talrerel.osmose.android.activities.screenshotator.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.graphics.drawable.BitmapDrawable;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.PixmapIO;
import com.badlogic.gdx.graphics.Texture;
import com.talrerel.osmose.android.activities.cart.OpenedConfigurator;
import com.talrerel.osmose.android.activities.partchooser.VisualizationControls.ControlButton;
import com.talrerel.osmose.android.carrion.R;
import com.talrerel.osmose.android.util.views.layouts.TalrerelButtonLayout;
import com.talrerel.osmose.core.app.listeners.ActionSource.ActionType;
import com.talrerel.osmose.core.app.toolbox.ProjectPresenter;
import com.talrerel.osmose.core.app.toolbox.WhitePageView;
import com.talrerel.osmose.core.cache.CacheContext;
import com.talrerel.osmose.core.configurator.ViewStateController.ViewState;
import com.talrerel.osmose.core.configurator2.GdxConverter;
import com.talrerel.osmose.core.data.QueryResult;
import com.talrerel.osmose.core.e.geometry.Vector2f;
import com.talrerel.osmose.core.model.enums.enums_3d.Mode3d;
import com.talrerel.osmose.core.model.enums.project.EnvironmentType;
import com.talrerel.osmose.core.model.objects.runtime.Project;
import com.talrerel.osmose.core.model.objects.runtime.environments.captures.WhitePageCapture;
import com.talrerel.osmose.visualization.gdxengine.background.SceneRenderer;
import com.talrerel.osmose.visualization.gdxengine.command2.CommandFactory;
import com.talrerel.vision.detection.page.WhitePageLibrary;
import com.talrerel.vision.geometry.Point2;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;

/**
 * The white page in the configurator, from the camera's photo (a white page drawn in perspective
 * on a grey floor) to the capture the furniture is placed in.
 */
@RunWith(RobolectricTestRunner.class)
public class WhitePageEditorTest extends OpenedConfigurator {

    private ProjectPresenter presenter;

    @After
    public void backToTheViewer() {
        if (presenter != null) {
            // The configurator outlives the test: it goes back to the viewer for the next one.
            presenter.setMode(Mode3d.VIEWER);
        }
    }

    /**
     * Opens the camera from the configurator (the white page editor's "Take a photo" where it shows, else the camera
     * control) and hands it the photo; the editor starts on it.
     */
    private WhitePageView photograph(final String name, final Point2[] page) throws Exception {
        if (presenter == null) {
            presenter = openSofa();
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        }
        final View takePhoto = activity.findViewById(R.id.fragment_visualization_whitepage_take_photo);
        (takePhoto != null && takePhoto.isShown() ? takePhoto : control(ControlButton.WHITEPAGE_OPEN_CAMERA)).performClick();
        await(() -> presenter.projectState.viewState == ViewState.WHITE_PAGE_CAMERA);
        final Pixmap photo = new Pixmap(320, 240, Pixmap.Format.RGBA8888);
        for (int y = 0; y < 240; y++) {
            for (int x = 0; x < 320; x++) {
                final int level = page != null && inside(page, x, y) ? 225 : 40 + 50 * x / 320;
                photo.drawPixel(x, y, level << 24 | level << 16 | level << 8 | 0xff);
            }
        }
        final File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), name);
        PixmapIO.writePNG(new FileHandle(file), photo);
        final WhitePageView detector = presenter.captureState.getStandardProcessor();
        detector.capturePhoto(file, new Vector2f(4, 4), new Vector2f(4.8f, 3.6f));
        await(() -> presenter.projectState.viewState == ViewState.WHITE_PAGE_EDITION_STEP1
                && activity.findViewById(R.id.fragment_visualization_whitepage_take_photo) != null);
        // The photo shows in the 3D view.
        await(() -> onEngine(() -> engine().shaderFactory.page != null));
        return detector;
    }

    /** A new photo of the saved capture's room: the edit control's White page, then its "Take a photo". */
    private WhitePageView photographAgain(final String name, final Point2[] page) throws Exception {
        edit("White page");
        await(() -> presenter.projectState.viewState == ViewState.WHITE_PAGE_EDITION_STEP1);
        return photograph(name, page);
    }

    private static boolean inside(final Point2[] page, final float x, final float y) {
        for (int i = 0; i < 4; i++) {
            final Point2 a = page[i];
            final Point2 b = page[(i + 1) % 4];
            if ((b.x - a.x) * (y - a.y) - (b.y - a.y) * (x - a.x) < 0) {
                return false;
            }
        }
        return true;
    }

    /** Touches the 3D view where the photo's pixel shows (the photo fills the view). */
    private void touch(final float x, final float y) throws Exception {
        touch(MotionEvent.ACTION_DOWN, x, y);
        touch(MotionEvent.ACTION_UP, x, y);
    }

    /** One event on the 3D view at the photo's pixel, a frame apart from the next. */
    private void touch(final int action, final float x, final float y) {
        final View view = activity.getSupportFragmentManager().findFragmentById(R.id.activity_container).getView();
        super.touch(action, x * view.getWidth() / 320, y * view.getHeight() / 240);
    }

    /** A finger drawn across the 3D view, from one pixel of the photo to another. */
    private void stroke(final float x, final float y, final float toX, final float toY) throws Exception {
        touch(MotionEvent.ACTION_DOWN, x, y);
        for (int step = 1; step <= 4; step++) {
            touch(MotionEvent.ACTION_MOVE, x + (toX - x) * step / 4, y + (toY - y) * step / 4);
        }
        touch(MotionEvent.ACTION_UP, toX, toY);
    }

    /**
     * A touch on the page in the 3D view finds its corners; Finish saves the capture, read back from
     * the database.
     */
    private WhitePageCapture tapAndFinish(final Point2[] page, final Point2 tap, final float lastX) throws Exception {
        touch(tap.x, tap.y);
        await(() -> presenter.projectState.viewState == ViewState.WHITE_PAGE_EDITION_STEP2
                && activity.findViewById(R.id.fragment_visualization_whitepage_finalize) != null);
        for (final Point2 corner : WhitePageLibrary.instance().corners) {
            float nearest = Float.MAX_VALUE;
            for (final Point2 drawn : page) {
                nearest = Math.min(nearest, corner.distance(drawn));
            }
            assertTrue(corner + " is " + nearest + " px from the page", nearest < 2);
        }
        activity.findViewById(R.id.fragment_visualization_whitepage_finalize).performClick();
        // Saved: the capture shown has its id and a pose of its own.
        await(() -> presenter.projectState.mode == Mode3d.FREEZE_WHITE_PAGE && !presenter.dialogs.isBusy()
                && presenter.projectState.current.project.environment().whitePageCaptures().capture().isPresent()
                && presenter.projectState.current.project.environment().whitePageCaptures().capture().get().id() >= 0
                && presenter.projectState.current.project.environment().whitePageCaptures().capture().get().getCameraPosition().a != lastX);
        final WhitePageCapture shown = presenter.projectState.current.project.environment().whitePageCaptures().capture().get();
        final Project reopened = new Project();
        reopened.setId(presenter.projectState.current.project.id());
        reopened.environment().setType(EnvironmentType.WHITEPAGE_CAPTURE);
        // One capture row for the project (two or more are refused).
        assertTrue(CacheContext.captureManager().loadWhitePageCapture(reopened));
        final WhitePageCapture stored = reopened.environment().whitePageCaptures().capture().get();
        assertEquals(shown.id(), stored.id());
        assertEquals(shown.getCameraPosition().a, stored.getCameraPosition().a, 1e-3);
        assertTrue("the camera is above the page", stored.getCameraPosition().b > 0);
        return stored;
    }

    @Test
    public void eachPhotographedPageIsEditedAndSavedAsTheProjectsCapture() throws Exception {
        final Point2[] first = {
            new Point2(121.3f, 52.6f), new Point2(214.8f, 61.2f), new Point2(236.4f, 190.7f), new Point2(98.2f, 181.5f),
        };
        photograph("first.png", first);
        final WhitePageCapture saved = tapAndFinish(first, new Point2(167, 121), Float.NaN);

        // Another photo at another angle is processed anew: its own corners, the capture's new pose.
        final Point2[] second = {
            new Point2(41.3f, 62.6f), new Point2(144.8f, 51.2f), new Point2(156.4f, 170.7f), new Point2(28.2f, 191.5f),
        };
        photographAgain("second.png", second);
        final WhitePageCapture again = tapAndFinish(second, new Point2(90, 121), (float) saved.getCameraPosition().a);
        assertEquals(saved.id(), again.id());
        assertNotEquals(saved.getCameraPosition().a, again.getCameraPosition().a, 1);

        // Once more after the capture is updated, the editor starts again.
        assertNotNull(photographAgain("third.png", first));
    }

    @Test
    public void aPhotoWithoutAPageShowsThatNoPageWasFound() throws Exception {
        photograph("floor.png", null);
        touch(160, 120);
        await(() -> "The white page was not found".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(ViewState.WHITE_PAGE_EDITION_STEP1, presenter.projectState.viewState);
    }

    /** The edit control's menu item of that title. */
    private void edit(final String title) throws Exception {
        control(ControlButton.CAPTURE_EDIT).performClick();
        final Menu menu = ShadowPopupMenu.getLatestPopupMenu().getMenu();
        for (int i = 0; i < menu.size(); i++) {
            if (title.equals(menu.getItem(i).getTitle().toString())) {
                menu.performIdentifierAction(menu.getItem(i).getItemId(), 0);
            }
        }
    }

    private WhitePageCapture stored() {
        final Project reopened = new Project();
        reopened.setId(presenter.projectState.current.project.id());
        reopened.environment().setType(EnvironmentType.WHITEPAGE_CAPTURE);
        assertTrue(CacheContext.captureManager().loadWhitePageCapture(reopened));
        return reopened.environment().whitePageCaptures().capture().get();
    }

    private static int strokes() {
        return CommandFactory.instance.context.gestureBuilder.editor.canvas.strokes.size;
    }

    /** The page of the photos that are edited. */
    private static final Point2[] EDITED_PAGE = {
        new Point2(121.3f, 52.6f), new Point2(214.8f, 61.2f), new Point2(236.4f, 190.7f), new Point2(98.2f, 181.5f),
    };

    /** A photo of the edited page, the page tapped in the 3D view and Finish: the capture saved. */
    private WhitePageCapture finishedPage(final String name) throws Exception {
        photograph(name, EDITED_PAGE);
        return tapAndFinish(EDITED_PAGE, new Point2(167, 121), Float.NaN);
    }

    /** A photo that can't be read is not corrected: the user reads why. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aLightCorrectionThatFailsSaysSo() throws Exception {
        final WhitePageCapture saved = finishedPage("damaged.png");
        Files.write(new File(saved.getOriginalPhoto().get()).toPath(), new byte[] {1, 2, 3});
        edit("Light");
        await(() -> presenter.projectState.mode == Mode3d.EXPOSURE_FIX && !presenter.dialogs.isBusy());
        control(ControlButton.EXPOSURE_CORRECTION_APPLY).performClick();
        await(() -> "The exposure could not be corrected".equals(ShadowToast.getTextOfLatestToast()));
    }

    /** Whether the photo over the 3D view shows the grey at its left edge (40 in the photo), or none shows (-1). */
    private boolean shows(final int grey) {
        final ImageView preview = activity.findViewById(R.id.fragment_visualization_exposure_preview);
        return preview.isShown() ? Math.abs((((BitmapDrawable) preview.getDrawable()).getBitmap().getPixel(5, 120) & 0xff) - grey) <= 3
            : grey < 0;
    }

    /** The photo's pixel (ARGB) in the file, read as the engine reads a photo. */
    private static int pixel(final String file, final int x, final int y) {
        final Pixmap photo = new Pixmap(new FileHandle(file));
        final int rgba = photo.getPixel(x, y);
        photo.dispose();
        return rgba >>> 8 | rgba << 24;
    }

    /** The grey of the photo's pixel stretched as the exposure correction stretches it (luminance 40 to 225). */
    private static void assertCorrected(final int original, final int corrected) {
        assertEquals(Math.max(0, Math.min(255, Math.round(((original & 0xff) - 40) * 255f / 185))), corrected & 0xff, 3);
    }

    /**
     * The edit control of a white page capture: the light corrected and kept as its photo; a mask drawn
     * (two strokes on the 3D view), undone, redone, cleared, drawn again and stored with it, where it
     * was drawn; the page edited again to Finish, the project keeping its sofa. The photo's pixels are
     * really read (native graphics).
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aWhitePageCaptureIsEditedFromItsEditControl() throws Exception {
        final WhitePageCapture saved = finishedPage("edited.png");

        // Light: the photo shows over the 3D view, corrected after Apply; Reset leaves the capture as it was.
        edit("Light");
        await(() -> presenter.projectState.mode == Mode3d.EXPOSURE_FIX && !presenter.dialogs.isBusy() && shows(40));
        control(ControlButton.EXPOSURE_CORRECTION_APPLY).performClick();
        await(() -> !presenter.dialogs.isBusy() && shows(0));
        control(ControlButton.EXPOSURE_CORRECTION_RESET).performClick();
        await(() -> presenter.projectState.mode == Mode3d.FREEZE_WHITE_PAGE && !presenter.dialogs.isBusy() && shows(-1));
        assertEquals(saved.getOriginalPhoto(), stored().photoToDisplay());
        // Cancel shows the original photo again; Done keeps the correction applied.
        edit("Light");
        await(() -> presenter.projectState.mode == Mode3d.EXPOSURE_FIX && !presenter.dialogs.isBusy() && shows(40));
        control(ControlButton.EXPOSURE_CORRECTION_APPLY).performClick();
        await(() -> !presenter.dialogs.isBusy() && shows(0));
        control(ControlButton.EXPOSURE_CORRECTION_CANCEL).performClick();
        await(() -> shows(40));
        control(ControlButton.EXPOSURE_CORRECTION_APPLY).performClick();
        await(() -> !presenter.dialogs.isBusy() && shows(0));
        control(ControlButton.EXPOSURE_CORRECTION_VALIDATE).performClick();
        await(() -> presenter.projectState.mode == Mode3d.FREEZE_WHITE_PAGE && !presenter.dialogs.isBusy() && shows(-1));
        // The corrected photo is the one shown, a new file beside the original: its floor and page stretched.
        final String original = stored().getOriginalPhoto().get();
        final String corrected = stored().photoToDisplay().get();
        assertEquals(saved.getOriginalPhoto().get(), original);
        assertNotEquals(original, corrected);
        assertTrue(new File(corrected).exists() && new File(original).exists());
        for (final int[] at : new int[][] {{5, 120}, {300, 120}, {167, 121}}) {
            assertCorrected(pixel(original, at[0], at[1]), pixel(corrected, at[0], at[1]));
        }

        edit("Mask");
        await(() -> presenter.projectState.mode == Mode3d.MASK_EDITOR && !presenter.dialogs.isBusy());
        final View undo = control(ControlButton.DRAWING_UNDO);
        final View redo = control(ControlButton.DRAWING_REDO);
        stroke(20, 30, 120, 60);
        stroke(200, 30, 300, 60);
        await(() -> strokes() == 2 && undo.isEnabled() && !redo.isEnabled());
        undo.performClick();
        await(() -> strokes() == 1 && redo.isEnabled());
        redo.performClick();
        await(() -> strokes() == 2 && !redo.isEnabled());
        control(ControlButton.DRAWING_CLEAR).performClick();
        await(() -> strokes() == 0);
        stroke(50, 200, 150, 220);
        await(() -> strokes() == 1);
        control(ControlButton.DRAWING_VALIDATE).performClick();
        await(() -> presenter.projectState.mode == Mode3d.FREEZE_WHITE_PAGE && !presenter.dialogs.isBusy());
        // Only the last stroke, in the photo's pixels: white along it in the photo-sized mask, black where the others were.
        final String outline = stored().mask().maskAsString.get();
        assertFalse(outline, outline.contains("|"));
        final String[] first = outline.split(";")[0].split(",");
        assertEquals(50, Float.parseFloat(first[0]), 2);
        assertEquals(200, Float.parseFloat(first[1]), 2);
        assertTrue((pixel(stored().mask().maskAsImage.get(), 100, 210) & 0xff) > 200);
        assertTrue((pixel(stored().mask().maskAsImage.get(), 70, 45) & 0xff) < 50);

        edit("White page");
        await(() -> presenter.projectState.viewState == ViewState.WHITE_PAGE_EDITION_STEP1);
        assertEquals(saved.id(), tapAndFinish(EDITED_PAGE, new Point2(167, 121), Float.NaN).id());
        assertEquals(1, presenter.projectState.current.project.basicConfigurations().size());
        final QueryResult links = CacheContext.instance().localDatabase.projectTable
            .queryProjectConfigs(Collections.singleton(presenter.projectState.current.project.id()));
        assertTrue(links.moveToNext());
        assertFalse("one link to the sofa", links.moveToNext());
        links.close();
    }

    /**
     * A white page capture's photo stands behind the furniture: once saved, after Light (Apply, Done: the corrected
     * photo), after the project is reopened from the projects screen, and after a second photo through White page
     * (shown as taken, the first one's correction dropped). The viewer, with no capture, keeps its background.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void theCapturesPhotoStandsBehindTheFurniture() throws Exception {
        presenter = openSofa();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        assertNull(onEngine(() -> ((SceneRenderer) engine().captureHandler).texture));
        final Texture taken = photoBehind(null, finishedPage("room.png"));

        edit("Light");
        await(() -> presenter.projectState.mode == Mode3d.EXPOSURE_FIX && !presenter.dialogs.isBusy());
        control(ControlButton.EXPOSURE_CORRECTION_APPLY).performClick();
        await(() -> !presenter.dialogs.isBusy() && shows(0));
        control(ControlButton.EXPOSURE_CORRECTION_VALIDATE).performClick();
        await(() -> presenter.projectState.mode == Mode3d.FREEZE_WHITE_PAGE && stored().getPhoto().isPresent());
        final Texture corrected = photoBehind(taken, stored());

        openMenu();
        name("Room", "Martin");
        reopen(presenter, "Room", presenter.projectState.current.project.id());
        final Texture reopened = photoBehind(corrected, stored());

        final Point2[] moved = {
            new Point2(41.3f, 62.6f), new Point2(144.8f, 51.2f), new Point2(156.4f, 170.7f), new Point2(28.2f, 191.5f),
        };
        photographAgain("second.png", moved);
        final WhitePageCapture second = tapAndFinish(moved, new Point2(90, 121), (float) stored().getCameraPosition().a);
        assertFalse(second.getPhoto().isPresent());
        assertEquals(second.getOriginalPhoto(), second.photoToDisplay());
        photoBehind(reopened, second);
    }

    /**
     * Waits for the photo behind the scene to be a new one of the capture (the photos are 320 x 240), the camera turned
     * the capture's way; returns its texture.
     */
    private static Texture photoBehind(final Texture before, final WhitePageCapture capture) throws InterruptedException {
        final Texture photo = photoBehind(before, 320, 240, (float) capture.getFov());
        assertLooks(GdxConverter.toVector3(capture.getCameraDirection()), GdxConverter.toVector3(capture.getCameraUp()));
        return photo;
    }
}
