package com.talrerel.osmose.visualization.gdxengine.camera;

import com.badlogic.gdx.graphics.Camera;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.math.Vector3;
import com.talrerel.osmose.visualization.gdxengine.furniture.LayeredRepresentation;
import com.talrerel.osmose.visualization.gdxengine.furniture.scene.SceneNode;
import com.talrerel.osmose.visualization.gdxengine.layout.SelectionListener;

/**
 * Base of the camera controllers: the camera it moves, the stored home view ({@link
 * CameraController}), the held keys and the input calls the viewer forwards.
 */
public abstract class CameraBase implements SelectionListener {

  public enum Kind {ORBIT}

  public final Kind kind;
  public final Camera camera;
  public final CameraController state;
  public boolean enabled;
  public boolean pitchUp, pitchDown, yawLeft, yawRight;
  /** Whether touch input drives the camera; a fly-to puts it back when it ends. */
  public boolean inputState = true;
  /** Set while the viewer focuses on a marker. */
  public boolean focused;
  /** Whether the scene scale is shown, and the light intensity of the scene. */
  public boolean displayScale;
  public float intensity = 1f;
  /** The view size in pixels. */
  public final Vector2 viewSize = new Vector2();

  protected CameraBase(final Kind kind, final Camera camera, final CameraController state) {
    this.kind = kind;
    this.camera = camera;
    this.state = state;
    state.controls = this;
    this.viewSize.set(camera.viewportWidth, camera.viewportHeight);
  }

  public Camera getCamera() {
    return camera;
  }

  public void getOrientation(final Vector3 position, final Vector3 direction, final Vector3 up) {
    position.set(camera.position);
    direction.set(camera.direction);
    up.set(camera.up);
  }

  /** Sets the camera's pose; a null position keeps the current one. */
  public void setOrientation(final Vector3 position, final Vector3 direction, final Vector3 up) {
    if (position != null) {
      camera.position.set(position);
    }
    camera.direction.set(direction).nor();
    camera.up.set(up).nor();
    camera.update();
  }

  /** Sets the pose and makes it the stored home view. */
  public void resetOrientation(final Vector3 position, final Vector3 direction, final Vector3 up) {
    setOrientation(position, direction, up);
    state.position.set(camera.position);
    state.direction.set(camera.direction);
    state.up.set(camera.up);
  }

  public void setActive(final boolean active) {
    enabled = active;
  }

  public void setDisplayScale(final boolean shown) {
    displayScale = shown;
  }

  public void keyDown(final int keycode) {}

  public void keyUp(final int keycode) {}

  public void touchDown(final int screenX, final int screenY, final int pointer, final int button) {}

  public void touchUp(final int screenX, final int screenY, final int pointer, final int button) {}

  public void touchDragged(final int screenX, final int screenY, final int pointer) {}

  public void scrolled(final int amount) {}

  public void update() {}

  public void saveState() {}

  public void restoreState() {}

  @Override
  public void onActivate(final LayeredRepresentation sceneNode) {}

  @Override
  public void onActivate(final SceneNode sceneNode) {}

  @Override
  public void onMessage(final SceneNode sceneNode, final String message, final long flags) {}

  @Override
  public void onRelease(final SceneNode sceneNode) {}
}
