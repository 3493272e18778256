/*
 * Routes libGDX input and per-frame updates to one CameraController2, under two gates: input needs
 * enabled, orbitMode and a controller, while update needs enabled, a mode other than freeze and
 * the controller's own enabled flag. onModeChanged sets mode and orbitMode together, so AR mode
 * stops input only, while freeze stops both input and update. setCameraInput must run before
 * addController for the first layout controller to be wired to the camera. Focus and home moves
 * queue tweens on the controller follower's tween manager. Every input method returns false, so
 * libGDX does not treat the event as handled.
 */
package com.talrerel.osmose.visualization.gdxengine.camera;

import aurelienribon.tweenengine.Tween;
import com.badlogic.gdx.InputProcessor;
import com.badlogic.gdx.graphics.PerspectiveCamera;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.utils.Array;
import com.talrerel.osmose.ar.session.ArData;
import com.talrerel.osmose.visualization.gdxengine.furniture.BasepointRepresentation;
import com.talrerel.osmose.visualization.gdxengine.furniture.Furniture2;
import com.talrerel.osmose.visualization.gdxengine.layout.NodeLayoutController;
import com.talrerel.osmose.visualization.gdxengine.layout.RenderModeListener;
import com.talrerel.osmose.visualization.gdxengine.layout.RenderState;
import com.talrerel.osmose.visualization.gdxengine.layout.ViewListener;

/**
 * The viewer: hands the screen input to the orbit camera controller while enabled, runs its
 * update each frame, and holds the focus (fly to a marker) and the reset of the view. In freeze
 * mode the camera keeps the photo's pose: the orbit controller neither takes input nor turns it
 * towards its target.
 */
public class EngineContext implements ViewListener, RenderModeListener, InputProcessor {
  /** Vertical field of view of a landscape view, in degrees. */
  private static final float LANDSCAPE_FOV = 60f;

  public PerspectiveCamera camera;
  public Vector3 target = new Vector3();
  public SpriteBatch batch;
  public ShapeRenderer shapeRenderer;
  public boolean ready;
  /** The orbit controller, under the names its callers use; backupCamera keeps a saved view. */
  public CameraController2 viewerCamera, cameraController, backupCamera;
  /**
   * orbitMode starts true and is overwritten by every onModeChanged, which undoes any earlier
   * setOrbitMode call.
   */
  public boolean enabled = true, focusMode, orbitMode = true;
  /**
   * Null until the first onModeChanged, and null is not freeze, so update already runs before any
   * mode is reported.
   */
  private RenderState.RenderMode mode;
  private final Array<NodeLayoutController> controllers = new Array<>();

  public EngineContext(final PerspectiveCamera camera) {
    this.camera = camera;
  }

  /**
   * The vertical field of view that keeps a landscape view's width in sight: 60 degrees in
   * landscape, wider in portrait.
   */
  public static double computeFieldOfView(final int width, final int height) {
    // A zero or negative size would make the ratio below meaningless, so it falls back to 60
    // degrees, as a square or landscape view does.
    if (width <= 0 || height <= 0 || width >= height) {
      return LANDSCAPE_FOV;
    }
    // Keeps the horizontal half-angle at 30 degrees. For example, 1080x1920 gives
    // tan(30°)·1920/1080 ≈ 1.026 and atan ≈ 45.75°, so the vertical field of view is about 91.5
    // degrees.
    final double half = Math.atan(Math.tan(Math.toRadians(LANDSCAPE_FOV / 2)) * height / width);
    return Math.toDegrees(2 * half);
  }

  /** Adds a layout controller; the orbit camera reports its moves to the first. */
  public void addController(final NodeLayoutController controller) {
    controllers.add(controller);
    // Wiring happens only while the controller has no listener, so only the first controller added
    // after setCameraInput is wired. A controller added before setCameraInput is never wired.
    if (cameraController != null && cameraController.listener == null) {
      cameraController.listener = controller;
      // The follower's layout and listener are set to the same controller as the camera's
      // listener.
      cameraController.follower.layout = cameraController.follower.listener = controller;
    }
  }

  public void setCameraInput(final CameraController2 controller) {
    // All three names point to the same object, so backupCamera is not a separate saved copy here.
    viewerCamera = cameraController = backupCamera = controller;
  }

  public void enable() {
    enabled = true;
  }

  public void disable() {
    enabled = false;
  }

  public void setFocusMode(final boolean focus) {
    focusMode = focus;
  }

  public void setOrbitMode(final boolean orbit) {
    orbitMode = orbit;
  }

  public void refresh(final boolean force) {
    if (camera != null) {
      camera.update();
    }
  }

  public void enterFocus(final boolean animate) {
    focusMode = true;
    // With no controller, only the context's flag changes.
    if (cameraController != null) {
      cameraController.focused = true;
    }
  }

  public void leaveFocus(final boolean animate) {
    focusMode = false;
    if (cameraController != null) {
      cameraController.focused = false;
    }
  }

  /** Flies the orbit target to the marker. */
  public void focusOn(final BasepointRepresentation node, final Furniture2 group) {
    // Without a controller or a marker the call does nothing.
    if (cameraController == null || node == null) {
      return;
    }
    final Vector3 point = node.getWorldPosition();
    // Tween type 4 takes three values, the target's x, y and z, here and in resetCamera. The move
    // lasts one second.
    Tween.to(cameraController, 4, 1f).target(point.x, point.y, point.z).start(cameraController.follower.tweenManager);
  }

  /** Back to the home view, flown when animate is set. */
  public void resetCamera(final boolean animate) {
    if (cameraController == null) {
      return;
    }
    // The home pose is read from the controller's state object. In the animated branch that pose
    // is never written; only copies and derived numbers are used.
    final CameraController home = cameraController.state;
    cameraController.follower.cancel();
    if (animate) {
      // The four tweens below all run for one second. The yaw angle, the distance and the height
      // all come from the home offset. For example, position (0,3,4) with target (0,0,0) gives a
      // distance of 5 and a height of 3.
      final float angle = CameraMath.angleOf(home.position.cpy().sub(home.target));
      Tween.to(cameraController, 4, 1f).target(home.target.x, home.target.y, home.target.z).start(cameraController.follower.tweenManager);
      Tween.to(cameraController, 6, 1f).target(angle).start(cameraController.follower.tweenManager);
      Tween.to(cameraController, 7, 1f).target(home.position.dst(home.target)).start(cameraController.follower.tweenManager);
      Tween.to(cameraController, 2, 1f).target(home.position.y).start(cameraController.follower.tweenManager);
    } else {
      // Without animation the target jumps straight to home. The orientation is given copies, so
      // the controller never holds the home state's own vectors.
      cameraController.target.set(home.target);
      cameraController.setOrientation(home.position.cpy(), home.direction.cpy(), home.up.cpy());
    }
  }

  public void detach() {
    enabled = false;
  }

  // ViewListener / RenderModeListener -------------------------------------------------------------

  @Override
  public void create() {
    batch = new SpriteBatch();
    shapeRenderer = new ShapeRenderer();
    ready = true;
  }

  @Override
  public void resize(final int width, final int height) {
    if (cameraController != null) {
      // With no controller yet, the size is not stored anywhere and this resize is lost.
      cameraController.viewSize.set(width, height);
    }
  }

  @Override
  public void update() {
    // The controller's update runs only while the context and the controller are both enabled and
    // the mode is not freeze.
    if (enabled && mode != RenderState.RenderMode.RENDER_MODE_FREEZE && cameraController != null && cameraController.enabled) {
      cameraController.update();
    }
  }

  @Override
  public void dispose() {
    ready = false;
    // The fields are nulled after disposing, so a second dispose skips them.
    if (batch != null) {
      batch.dispose();
      batch = null;
    }
    if (shapeRenderer != null) {
      shapeRenderer.dispose();
      shapeRenderer = null;
    }
  }

  @Override
  public void onModeChanged(final RenderState.RenderMode oldMode, final RenderState.RenderMode newMode) {
    mode = newMode;
    // For example, a switch to AR gives orbitMode false, and a later switch to any mode other than
    // AR or freeze gives true again.
    orbitMode = newMode != RenderState.RenderMode.RENDER_MODE_AR && newMode != RenderState.RenderMode.RENDER_MODE_FREEZE;
  }

  @Override
  public void onModeChangedWithOptions(final RenderState.RenderMode oldMode, final RenderState.RenderMode newMode, final ArData arData) {}

  @Override
  public void reset() {
    // Only the context's flag is cleared here; the controller's focused flag is not touched.
    focusMode = false;
  }

  // InputProcessor: the orbit controller gets the input while the viewer is enabled ---------------

  private boolean active() {
    // All input that reaches the controller goes through this gate. keyTyped and mouseMoved never
    // reach the controller.
    return enabled && orbitMode && cameraController != null;
  }

  @Override
  public boolean keyDown(final int keycode) {
    if (active()) {
      cameraController.keyDown(keycode);
    }
    return false;
  }

  @Override
  public boolean keyUp(final int keycode) {
    if (active()) {
      cameraController.keyUp(keycode);
    }
    return false;
  }

  @Override
  public boolean keyTyped(final char character) {
    return false;
  }

  @Override
  public boolean touchDown(final int screenX, final int screenY, final int pointer, final int button) {
    if (active()) {
      cameraController.touchDown(screenX, screenY, pointer, button);
    }
    return false;
  }

  @Override
  public boolean touchUp(final int screenX, final int screenY, final int pointer, final int button) {
    if (active()) {
      cameraController.touchUp(screenX, screenY, pointer, button);
    }
    return false;
  }

  @Override
  public boolean touchDragged(final int screenX, final int screenY, final int pointer) {
    if (active()) {
      cameraController.touchDragged(screenX, screenY, pointer);
    }
    return false;
  }

  @Override
  public boolean mouseMoved(final int screenX, final int screenY) {
    return false;
  }

  @Override
  public boolean scrolled(final float amountX, final float amountY) {
    if (active()) {
      // Only the vertical scroll is passed on, rounded to a whole step. For example, 0.4 becomes 0
      // and 1.6 becomes 2; the horizontal amount is ignored.
      cameraController.scrolled(MathUtils.round(amountY));
    }
    return false;
  }
}
