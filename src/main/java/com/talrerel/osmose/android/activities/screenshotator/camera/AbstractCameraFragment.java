package com.talrerel.osmose.android.activities.screenshotator.camera;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.OrientationEventListener;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;

import com.talrerel.osmose.android.activities.screenshotator.BaseCatalogFragment;
import com.talrerel.osmose.android.bridge.AnalyticsFacade;
import com.talrerel.osmose.android.carrion.R;
import com.talrerel.osmose.android.util.views.AutoFitTextureView;
import com.talrerel.osmose.android.util.views.ViewAttachment;
import com.talrerel.osmose.core.analytics.ApplicationController;
import com.talrerel.osmose.core.app.error.ErrorReport;
import com.talrerel.osmose.core.app.listeners.ActionSource;
import com.talrerel.osmose.core.app.listeners.ActionSource.ActionType;
import com.talrerel.osmose.core.e.geometry.Vector2f;

import java.io.File;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

/** Fragment displaying the camera of the device in the screenshotings views. */
public abstract class AbstractCameraFragment extends BaseCatalogFragment
    implements ActionSource {

  /**
   * Hold camera orientation updates.
   */
  private OrientationEventListener orientationListener;
  /**
   * Whether the camera has been opened.
   */
  private boolean cameraOpened;
  /**
   * {@link TextureView} managing the preview images.
   */
  protected CameraTextureHolder views =
      new CameraTextureHolder();

  /**
   * Registering here lets onAction receive actions. The listener is removed in onDetach.
   */
  @Override
  public void onAttach(final Context context) {
    super.onAttach(context);
    ApplicationController.getConfigurationService().registerListener(this);
  }

  @Override
  public void onCreate(final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    orientationListener =
        new OrientationEventListener(getContext(), SensorManager.SENSOR_DELAY_NORMAL) {
          private int lastQuadrant = -1;
          private int lastRotation = -1;

          @Override
          public final void onOrientationChanged(final int orientation) {
            // Orientation events can still arrive after the fragment has left its activity.
            if (getActivity() != null && isAdded()) {
              // The first event only records the current state. The camera was started with this
              // rotation already.
              if (lastQuadrant == -1) {
                updateQuadrant(orientation);
                rotationChanged();
              } else if (orientation / 90 != lastQuadrant) {
                if (rotationChanged()) {
                  // The quadrant is updated only after a real rotation change, so later events in
                  // the same quadrant keep rechecking until the display catches up.
                  updateQuadrant(orientation);
                  onRotationChanged(getActivity().getWindowManager().getDefaultDisplay().getRotation());
                }
              }
            }
          }

          private void updateQuadrant(final int orientation) {
            lastQuadrant = orientation / 90;
          }

          private boolean rotationChanged() {
            final int rotation = getActivity().getWindowManager().getDefaultDisplay().getRotation();
            if (rotation != lastRotation) {
              lastRotation = rotation;
              return true;
            }
            return false;
          }
        };
  }

  @Override
  public View onCreateView(
      final LayoutInflater inflater,
      final ViewGroup container,
      final Bundle savedInstanceState) {
    final View output = inflater.inflate(R.layout.fragment_camera, container, false);
    views.attach(output, savedInstanceState);
    return output;
  }

  @Override
  public void onDestroyView() {
    // textureView is null after this, until the next onCreateView.
    super.onDestroyView();
    views.detach();
  }

  @Override
  public void onResume() {
    super.onResume();
    AnalyticsFacade.sendScreenView(AnalyticsFacade.AnalyticsScreen.CAMERA);
    // Disabled again in onPause, so no rotation is handled while the camera is closed.
    orientationListener.enable();
    //When the surface texture is not available, wait for it.
    if (views.textureView.isAvailable()) {
      final int width = views.textureView.getWidth();
      final int height = views.textureView.getHeight();
      openCameraLocked();
    } else {
      views.textureView.setSurfaceTextureListener(this.surfaceListener);
    }
  }

  /**
   * Lock the camera, then open the {@link android.hardware.Camera} and start preview associated
   * with the {@link #views}.
   */
  private void openCameraLocked() {
    try {
      // The permit taken here is released by storeCameraValues at the end of startCamera, not in
      // this method. Waiting longer than 2.5 s throws.
      if (!cameraLock.tryAcquire(2500L, TimeUnit.MILLISECONDS)) {
        throw new RuntimeException("Time out waiting to lock camera opening.");
      }
      try {
        startCamera();
      } catch (final RuntimeException exception) {
        // A failed start never reaches storeCameraValues: the permit is given back here, so
        // onPause does not wait for it forever.
        cameraLock.release();
        throw exception;
      }
      cameraOpened = true;
    } catch (final InterruptedException exception) {
      ApplicationController.getSettings().reportError(ErrorReport
          .of(exception)
          .withMessage(getString(R.string.error_camera_opening))
          .report);
    }
  }

  /**
   * Open the {@link android.hardware.Camera} and start preview associated with the
   * {@link #views}.
   */
  protected abstract void startCamera();

  @Override
  public void onPause() {
    orientationListener.disable();
    try {
      // Waits for any open in progress. stopCamera runs only if a start completed.
      cameraLock.acquire();
      if (cameraOpened) stopCamera();
      cameraOpened = false;
    } catch (final InterruptedException exception) {
      throw new RuntimeException("Interrupted while trying to lock camera closing.", exception);
    } finally {
      // Returns the permit so the next openCameraLocked can take it.
      cameraLock.release();
    }
    super.onPause();
  }

  /**
   * Close the {@link android.hardware.Camera} and stop preview associated with the
   * {@link #views}.
   */
  protected abstract void stopCamera();

  @Override
  public void onDestroy() {
    orientationListener = null;
    super.onDestroy();
  }

  @Override
  public void onDetach() {
    ApplicationController.getConfigurationService().unregisterListener(this);
    super.onDetach();
  }

  /* Camera. */

  /**
   * Semaphore guarding the camera opening and closing.
   */
  private final Semaphore cameraLock = new Semaphore(1 /* Number of permits. */);
  /**
   * Listen for surface texture changes.
   */
  private final TextureView.SurfaceTextureListener surfaceListener =
      new TextureView.SurfaceTextureListener() {
        @Override
        public final void onSurfaceTextureAvailable(
            final SurfaceTexture unused1, final int width, final int height
        ) {
          openCameraLocked();
        }

        @Override
        public final void onSurfaceTextureSizeChanged(
            final SurfaceTexture unused1, final int width, final int height
        ) {
          onSurfaceSizeChanged();
        }

        @Override
        public final boolean onSurfaceTextureDestroyed(final SurfaceTexture texture) {
          // Returning true lets the TextureView release the SurfaceTexture itself.
          return true;
        }

        @Override
        public final void onSurfaceTextureUpdated(final SurfaceTexture texture) {}
      };
  /**
   * Listen for surface texture resizing.
   */
  protected abstract void onSurfaceSizeChanged();

  /**
   * Release the camera lock and store camera values.
   * @param newSensorSize the focal length values.
   * @param newFieldOfView the values computed from the view angles.
   */
  protected final void storeCameraValues(
      final Vector2f newSensorSize, final Vector2f newFieldOfView
  ) {
    // Must run once at the end of each successful startCamera. The components are copied, so the
    // caller's vectors are not kept.
    cameraLock.release();
    this.sensorSize.set(newSensorSize.x, newSensorSize.y);
    this.fieldOfView.set(newFieldOfView.x, newFieldOfView.y);
  }

  /* Interactions. */

  @Override
  public final void onAction(final ActionType type) {
    // Only WHITEPAGE_TAKE_PHOTO is handled. Each shot overwrites the same file in the external
    // cache.
    if (type.equals(ActionType.WHITEPAGE_TAKE_PHOTO)) {
      takePicture(new File(getActivity().getExternalCacheDir(), "temporary_picture.jpg"));
    }
  }

  /**
   * Take a picture with the camera.
   * @param file target file to save the picture like.
   */
  protected abstract void takePicture(final File file);

  protected final void savePicture(final File file) {
    // If the configuration service is not ready, the saved file is ignored.
    if (ApplicationController.getConfigurationService().isStarted()) {
      ApplicationController.getConfigurationService().getCaptureState().getStandardProcessor()
          .capturePhoto(file, sensorSize, fieldOfView);
    }
  }

  /**
   * Notify that device rotation has changed.
   * @param newRotation the new device rotation.
   */
  protected abstract void onRotationChanged(final int newRotation);

  /* Class. */

  /** {@link TextureView} managing the preview images. */
  protected static final class CameraTextureHolder extends ViewAttachment {

    AutoFitTextureView textureView;

    @Override
    public final void onAttach2(final View views, final Bundle savedInstanceState) {
      textureView = (AutoFitTextureView) views.findViewById(R.id.fragment_camera_texture);
    }

    @Override
    public final void onDetach2() {
      textureView = null;
    }

  }

  /** Focal length values stored when the camera starts. */
  protected final Vector2f sensorSize = new Vector2f();
  /** Values computed from the view angles, stored when the camera starts. */
  protected final Vector2f fieldOfView = new Vector2f();

}
