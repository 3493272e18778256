package com.talrerel.osmose.android.bridge;

import com.talrerel.osmose.android.carrion.R;
import com.talrerel.osmose.android.util.CroutonBuilder;

/** Show a crouton telling the write screenshot permission has been given. */
final class WriteScreenshotPermissionGrantedTask implements Runnable {
  /** Static factory to create the task. */
  public static Runnable create(final AndroidController controller) {
    // AndroidController.isTablet passes this task to the screenshot permission request.
    return new WriteScreenshotPermissionGrantedTask(controller);
  }

  /** Shows a crouton telling the permission was granted. */
  @Override
  public final void run() {
    // The main activity is read at run time, so it must still be present when the permission
    // result arrives.
    controller.mainActivity.get().showCrouton(
      new CroutonBuilder()
        .setLayout(R.layout.crouton_message)
        .setMessage(controller.mainActivity.get().getString(R.string.permission_granted_write_screenshot))
        .config
    );
  }

  /** To access the UI methods of the main activity. */
  private final AndroidController controller;

  /** Used by the static factory. */
  private WriteScreenshotPermissionGrantedTask(final AndroidController controller) {
    this.controller = controller;
  }
}
