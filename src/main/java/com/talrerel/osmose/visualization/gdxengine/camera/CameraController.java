package com.talrerel.osmose.visualization.gdxengine.camera;

import com.badlogic.gdx.graphics.PerspectiveCamera;
import com.badlogic.gdx.math.Vector3;
import com.talrerel.osmose.visualization.gdxengine.furniture.Furniture2;
import com.talrerel.osmose.visualization.gdxengine.layout.ModelScene;
import com.talrerel.osmose.visualization.gdxengine.snap.BoundingBox2;

/**
 * The orbit camera's home view and limits, and the scene it frames.
 */
public class CameraController extends CameraState {
  public float minDistance = 500f;
  public float maxDistance = 20000f;
  public final Vector3 upVector = new Vector3(Vector3.Y);
  public final ModelScene scene;
  public final PerspectiveCamera camera;
  /** The controller that moves the camera, once made. */
  public CameraBase controls;

  public CameraController(final PerspectiveCamera camera, final ModelScene scene) {
    this.camera = camera;
    this.scene = scene;
    position.set(camera.position);
    direction.set(camera.direction);
    up.set(camera.up);
    // The camera looks at the point where its view meets the floor (straight ahead if it never does).
    final float along = camera.direction.y < 0 ? -camera.position.y / camera.direction.y : 1f;
    target.set(camera.direction).scl(along).add(camera.position);
    target.y = 0;
  }

  /** Bounds of the selection, or of every item when nothing is selected; null with no item. */
  public BoundingBox2 getFocusBounds() {
    final BoundingBox2 bounds = new BoundingBox2();
    for (final Furniture2 item : scene.selection.isNotEmpty() ? scene.selection.handles : scene.items) {
      bounds.extend(item.getBounds().copy());
    }
    return bounds.isValid() ? bounds : null;
  }
}
