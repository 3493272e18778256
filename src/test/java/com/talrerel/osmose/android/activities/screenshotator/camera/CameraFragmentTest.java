/*
 * Checks CameraFragment inside the configurator from ConfiguratorTestBase, using Robolectric's
 * shadow cameras. A front camera is given id 0 and a back camera id 1, and the back one is preset
 * with lens values. Making the texture available opens the camera and starts the preview. The
 * WHITEPAGE_TAKE_PHOTO action sent through the presenter then saves the picture and fills the
 * pending project's white-page draft. Pausing releases the camera, and resuming plus a new surface
 * opens it again.
 */
package com.talrerel.osmose.android.activities.screenshotator.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.SurfaceTexture;
import android.hardware.Camera;

import com.talrerel.osmose.android.carrion.R;
import com.talrerel.osmose.core.app.listeners.ActionSource;
import com.talrerel.osmose.core.app.toolbox.ConfiguratorTestBase;
import com.talrerel.osmose.core.model.objects.runtime.environments.drafts.WhitePageDraft;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;

import java.io.File;

/** The white-page photo: the back camera's preview, its picture saved and handed to the configurator with the camera's values. */
@RunWith(RobolectricTestRunner.class)
public class CameraFragmentTest extends ConfiguratorTestBase {

    /**
     * Both cameras report an orientation of 90, which the fragment is expected to carry into
     * displayOrientation.
     */
    private static Camera.CameraInfo info(final int facing) {
        final Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = facing;
        info.orientation = 90;
        return info;
    }

    /**
     * Simulates a 1080×1920 surface becoming available, the callback on which the fragment opens
     * the camera.
     */
    private static void open(final CameraFragment fragment) {
        fragment.views.textureView.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 1080, 1920);
    }

    @Test
    public void theBackCameraTakesThePictureThatIsSavedAndHandedOnWithFocalLengthAndFieldOfView() throws Exception {
        // Clears the cameras left from other tests, so only the two registered here exist.
        ShadowCamera.clearCameraInfo();
        ShadowCamera.addCameraInfo(0, info(Camera.CameraInfo.CAMERA_FACING_FRONT));
        ShadowCamera.addCameraInfo(1, info(Camera.CameraInfo.CAMERA_FACING_BACK));
        // The back camera's values: a 4 mm lens seeing 90° across and 60° down.
        final Camera device = Camera.open(1);
        final Camera.Parameters parameters = device.getParameters();
        parameters.set("focal-length", "4");
        parameters.set("horizontal-view-angle", "90");
        parameters.set("vertical-view-angle", "60");
        parameters.set("focus-mode-values", "auto,infinity");
        device.setParameters(parameters);
        // Released so the fragment can open the same camera with the values stored.
        device.release();

        final CameraFragment fragment = new CameraFragment();
        configurator.get().getSupportFragmentManager().beginTransaction()
                .add(R.id.activity_overlay_container, fragment).commitNow();
        open(fragment);
        // Id 1 shows the fragment picked the back camera even though the front one is listed
        // first.
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        assertTrue(shadowOf(fragment.camera).isPreviewing());
        assertEquals(90, fragment.displayOrientation);

        presenter.onAction(ActionSource.ActionType.WHITEPAGE_TAKE_PHOTO);
        final File photo = new File(configurator.get().getExternalCacheDir(), "temporary_picture.jpg");
        assertTrue(photo.length() > 0);
        final WhitePageDraft draft = presenter.projectState.pending.project.environment().whitePageDraft();
        assertEquals(photo.getAbsolutePath(), draft.mainPhoto().get());
        assertEquals(4f, draft.focalLength().x, 1e-5f);
        // The sensor is derived from the lens and the view angles as 2·f·tan(angle/2). Across:
        // 2·4·tan 45° = 8. Down: 2·4·tan 30° = 8·tan 30° ≈ 4.62.
        assertEquals(8f, draft.sensorSize().x, 1e-4f);
        assertEquals(8f * (float) Math.tan(Math.toRadians(30)), draft.sensorSize().y, 1e-4f);

        // Paused, the camera is released; resumed, it opens again (its lock was given back once).
        final Camera first = fragment.camera;
        configurator.pause();
        // The first camera object is kept so that its release can be checked after the fragment
        // drops it.
        assertTrue(shadowOf(first).isReleased());
        configurator.resume();
        // A resumed fragment waits for the surface again, so the callback is replayed before the
        // preview is checked.
        open(fragment);
        assertTrue(shadowOf(fragment.camera).isPreviewing());
    }
}
