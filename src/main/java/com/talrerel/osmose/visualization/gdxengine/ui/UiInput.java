package com.talrerel.osmose.visualization.gdxengine.ui;

import com.badlogic.gdx.InputAdapter;
import com.talrerel.osmose.visualization.gdxengine.interfaces.SceneObserver;
import com.talrerel.osmose.visualization.gdxengine.layout.CameraController;

/**
 * Input of the photo editor: when a touch ends, the camera pose it leaves is kept as the editor's
 * result, which the editor's callback receives when the result is sent.
 */
public class UiInput extends InputAdapter {
  /** Receives the editor's result. */
  public interface Callback {
    void onResult(SceneObserver result);
  }

  private final CameraController cameras;
  public Callback callback;
  public SceneObserver result;

  public UiInput(final CameraController cameras) {
    this.cameras = cameras;
  }

  @Override
  public boolean touchUp(final int screenX, final int screenY, final int pointer, final int button) {
    if (cameras != null && cameras.perspectiveCamera != null) {
      final SceneObserver pose = new SceneObserver();
      cameras.saveCameraState(pose);
      result = pose;
    }
    return false;
  }

  public void dispose() {
    callback = null;
    result = null;
  }
}
