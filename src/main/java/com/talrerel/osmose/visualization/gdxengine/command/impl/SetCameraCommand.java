package com.talrerel.osmose.visualization.gdxengine.command.impl;

import com.talrerel.osmose.visualization.gdxengine.command2.Command;
import com.talrerel.osmose.visualization.gdxengine.furniture.scene.ContextStore;
import com.talrerel.osmose.visualization.gdxengine.layout.CameraController;
import com.talrerel.osmose.visualization.gdxengine.interfaces.SceneObserver;
import com.talrerel.osmose.visualization.gdxengine.layout.SceneEngine;

/**
 * Puts the scene camera at the given pose, and a pose with a picture behind the scene (the
 * renderer's capture); undo puts back the pose it had.
 */
public final class SetCameraCommand extends Command {
  public SceneObserver camera;
  private SceneObserver previous;

  public SetCameraCommand(final SceneEngine context) {
    super(context);
    label = "CmdSetCamera";
  }

  @Override
  public void execute() {
    previous = new SceneObserver();
    final CameraController cameras = ContextStore.getInstance().camera;
    cameras.saveCameraState(previous);
    cameras.restoreCameraState(camera);
    cameras.refresh();
    if (camera.screenshot != null) {
      context.captureHandler.applyCapture(camera);
    }
  }

  @Override
  public void undo() {
    if (previous != null) {
      ContextStore.getInstance().camera.restoreCameraState(previous);
      ContextStore.getInstance().camera.refresh();
    }
  }
}
