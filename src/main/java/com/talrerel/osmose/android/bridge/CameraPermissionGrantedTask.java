package com.talrerel.osmose.android.bridge;

import com.talrerel.osmose.android.carrion.R;
import com.talrerel.osmose.android.util.CroutonBuilder;

/** Show a crouton telling the camera permission has been given. */
final class CameraPermissionGrantedTask implements Runnable {
  /** Create a task to show the camera permission crouton. */
  public static Runnable create(final AndroidController controller) {
    // A fresh task is made for each request and is bound only to the controller.
    return new CameraPermissionGrantedTask(controller);
  }

  @Override
  public final void run() {
    // The main activity is read from the controller at run time, so it must be present when the
    // task runs.
    controller.mainActivity.get().showCrouton(
      new CroutonBuilder()
        .setLayout(R.layout.crouton_message)
        .setMessage(controller.mainActivity.get().getString(R.string.permission_granted_camera_photo))
        .config
    );
  }

  /** To show a crouton. */
  private final AndroidController controller;

  /** Constructed via the static factory. */
  private CameraPermissionGrantedTask(final AndroidController controller) {
    this.controller = controller;
  }
}
