/*
 * Implements the camera hooks of AbstractCameraFragment with the android.hardware.Camera API.
 * startCamera opens the first back-facing camera, picks a preview size close to the picture's
 * shape, and sets focus and antibanding. It then derives the focal length and sensor extent, sizes
 * the texture view, starts the preview, and hands the values to storeCameraValues, which releases
 * the opening lock. stopCamera stops and releases the camera. takePicture passes the capture to
 * PhotoSavedCallback, which reads the package-private camera and displayOrientation fields to
 * rotate the image and restart the preview.
 */
package com.talrerel.osmose.android.activities.screenshotator.camera;

import android.content.Context;
import android.hardware.Camera;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;

import com.talrerel.osmose.android.carrion.R;
import com.talrerel.osmose.android.util.views.AutoFitTextureView;
import com.talrerel.osmose.core.analytics.ApplicationController;
import com.talrerel.osmose.core.app.error.ErrorReport;
import com.talrerel.osmose.core.e.geometry.Vector2f;

import java.io.File;
import java.io.IOException;
import java.util.List;

public final class CameraFragment extends AbstractCameraFragment {
  /**
   * This is null before the first start and after stopCamera, and the takePicture and
   * onRotationChanged checks rely on that.
   */
  Camera camera;
  private Camera.CameraInfo cameraInfo;
  /**
   * Holds a value from 0 to 359 degrees. The same value is used to rotate the saved bitmap.
   */
  int displayOrientation;

  @Override
  protected final void startCamera() {
    final int numberOfCameras = Camera.getNumberOfCameras();
    camera = null;
    cameraInfo = null;
    final Camera.CameraInfo info = new Camera.CameraInfo();
    // The loop stops at the first back camera, so the shared info object still holds that camera's
    // data when it is kept as cameraInfo.
    for (int cameraId = 0; cameraId < numberOfCameras; cameraId++) {
      Camera.getCameraInfo(cameraId, info);
      if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
        camera = Camera.open(cameraId);
        cameraInfo = info;
        break;
      }
    }
    // A RuntimeException here makes openCameraLocked give the lock permit back.
    if (camera == null) throw new IllegalStateException("Could not find back camera !");
    PreviewSize previewSize;
    final PreviewSize pictureSize = new PreviewSize(camera.getParameters().getPictureSize());
    // The camera's current preview size is the baseline. A supported size replaces it only if at
    // least one side is 1080 or more, so the default stays when no size qualifies.
    PreviewSize bestPreviewSize = new PreviewSize(camera.getParameters().getPreviewSize());
    for (final Camera.Size size : camera.getParameters().getSupportedPreviewSizes()) {
      previewSize = new PreviewSize(size);
      if (previewSize.width >= 1080
          || previewSize.height >= 1080) {
        final float aspectRatioDifference = previewSize.aspectRatioDifference(pictureSize);
        final float bestAspectRatioDifference = bestPreviewSize.aspectRatioDifference(pictureSize);
        // Example: for a 4000x3000 picture (ratio 1.333), 1440x1080 (difference 0) beats 1920x1080
        // (difference 0.444). When ratios are equal, the size whose area is closer to the
        // picture's area wins.
        if (aspectRatioDifference < bestAspectRatioDifference
            || (Float.compare(aspectRatioDifference, bestAspectRatioDifference) == 0
                && previewSize.areaDifference(pictureSize)
                    < bestPreviewSize.areaDifference(pictureSize))) {
          bestPreviewSize = previewSize;
        }
      }
    }
    final Camera.Parameters parameters = camera.getParameters();
    final Vector2f sensorSize = new Vector2f();
    final Vector2f fieldOfView = new Vector2f();
    Display display = ((WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    // All four rotations set the same best size, so the preview size does not depend on rotation.
    if(display.getRotation() == Surface.ROTATION_0)
      parameters.setPreviewSize(bestPreviewSize.width, bestPreviewSize.height);
    if(display.getRotation() == Surface.ROTATION_90)
      parameters.setPreviewSize(bestPreviewSize.width, bestPreviewSize.height);
    if(display.getRotation() == Surface.ROTATION_180)
      parameters.setPreviewSize(bestPreviewSize.width, bestPreviewSize.height);
    if(display.getRotation() == Surface.ROTATION_270)
      parameters.setPreviewSize(bestPreviewSize.width, bestPreviewSize.height);

    // Focus modes are tried in order of preference: continuous picture, then auto, then infinity.
    // If none is supported, the default mode stays.
    final List<String> focusModes = parameters.getSupportedFocusModes();
    if (focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
      parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
    } else if (focusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
      parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
    } else if (focusModes.contains(Camera.Parameters.FOCUS_MODE_INFINITY)) {
      parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_INFINITY);
    }
    // The supported antibanding list can be null, so it is checked before contains is called.
    if (parameters.getSupportedAntibanding() != null
        && parameters.getSupportedAntibanding().contains(Camera.Parameters.ANTIBANDING_AUTO)) {
      parameters.setAntibanding(Camera.Parameters.ANTIBANDING_AUTO);
    }
    // Both components hold the focal length reported by the parameters.
    sensorSize.set(parameters.getFocalLength(), parameters.getFocalLength());
    final float horizontalAngle =
        (float) Math.toRadians(parameters.getHorizontalViewAngle());
    final float verticalAngle = (float) Math.toRadians(parameters.getVerticalViewAngle());
    // Each extent is 2·f·tan(angle/2). Example: f = 4 and a 60° horizontal angle give 2·4·tan 30°
    // ≈ 4.62.
    fieldOfView.set(
        (float) Math.tan(horizontalAngle / 2f) * 2f * sensorSize.x,
        (float) Math.tan(verticalAngle / 2f) * 2f * sensorSize.y);
    camera.setParameters(parameters);
    setCameraOrientation(
        getActivity().getWindowManager().getDefaultDisplay().getRotation());

    // Apply the preview aspect ratio to the texture view
    final AutoFitTextureView textureView = views.textureView;
    final int ratioWidth = bestPreviewSize.width;
    final int ratioHeight = bestPreviewSize.height;
    // An exception thrown here still reaches openCameraLocked's release path.
    if (ratioWidth < 0 || ratioHeight < 0) {
      throw new IllegalArgumentException("Size cannot be negative.");
    }
    textureView.ratioWidth = ratioWidth;
    textureView.ratioHeight = ratioHeight;
    // The new ratio fields take effect only when the view is measured again, which requestLayout
    // schedules.
    textureView.requestLayout();
    try {
      camera.setPreviewTexture(views.textureView.getSurfaceTexture());
    } catch (final IOException exception) {
      // The camera stays open, so onPause still stops and releases it; the failure is shown.
      storeCameraValues(sensorSize, fieldOfView);
      ApplicationController.getSettings().reportError(ErrorReport.of(exception)
          .withMessage(getString(R.string.error_camera_opening)).report);
      return;
    }
    // The preview starts before storeCameraValues releases the lock, so onPause cannot stop a
    // camera that is still being set up.
    camera.startPreview();
    storeCameraValues(sensorSize, fieldOfView);
  }

  @Override
  protected final void stopCamera() {
    // Preview stops before release. The field is cleared, so rotations after it are ignored.
    camera.stopPreview();
    camera.release();
    camera = null;
  }

  @Override
  protected final void onSurfaceSizeChanged() {
  }

  @Override
  protected final void takePicture(final File file) {
    // Requests that arrive after stopCamera are dropped.
    if (camera == null) return;
    // Only the JPEG callback is given; the shutter and raw callbacks are null.
    camera.takePicture(null, null, PhotoSavedCallback.create(this, file));
  }

  @Override
  protected final void onRotationChanged(final int rotation) {
    if (camera != null) {
      // The preview is stopped while the display orientation changes and then started again.
      camera.stopPreview();
      setCameraOrientation(rotation);
      camera.startPreview();
    }
  }

  private void setCameraOrientation(int rotation) {
    // Any rotation value outside the four constants leaves degrees at 0.
    int degrees = 0;
    switch (rotation) {
      case Surface.ROTATION_0:
        degrees = 0;
        break;
      case Surface.ROTATION_90:
        degrees = 90;
        break;
      case Surface.ROTATION_180:
        degrees = 180;
        break;
      case Surface.ROTATION_270:
        degrees = 270;
        break;
    }
    // Adding 360 keeps the result non-negative. Example: sensor orientation 0 and ROTATION_270
    // give (0 − 270 + 360) % 360 = 90, and sensor 90 with ROTATION_0 gives 90.
    displayOrientation = (cameraInfo.orientation - degrees + 360) % 360;
    camera.setDisplayOrientation(displayOrientation);
  }

  private static final class PreviewSize {
    private final int width;
    private final int height;

    private final float aspectRatio;
    private final long area;

    private PreviewSize(Camera.Size size) {
      width = size.width;
      height = size.height;
      // Float division keeps fractional ratios such as 1440/1080 = 1.333.
      aspectRatio = (float) size.width / size.height;
      area = size.width * size.height;
    }

    private float aspectRatioDifference(final PreviewSize otherSize) {
      return Math.abs(this.aspectRatio - otherSize.aspectRatio);
    }

    private float areaDifference(final PreviewSize otherSize) {
      // The absolute area gap is only compared when the aspect ratios are equal.
      return Math.abs(this.area - otherSize.area);
    }
  }

}
