package com.talrerel.osmose.visualization.gdxengine.camera;

import aurelienribon.tweenengine.BaseTween;
import aurelienribon.tweenengine.Tween;
import aurelienribon.tweenengine.TweenAccessor;
import aurelienribon.tweenengine.TweenCallback;
import aurelienribon.tweenengine.TweenManager;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Vector3;
import com.talrerel.osmose.visualization.gdxengine.furniture.DimensionMeasure;
import com.talrerel.osmose.visualization.gdxengine.furniture.scene.SceneNode;
import com.talrerel.osmose.visualization.gdxengine.layout.NodeLayoutController;

/**
 * Animations of the orbit camera: the slow turn while idle (follow), the fly-to tweens and their
 * end callbacks. Tween types on the controller: 2 eye height, 4 target, 5 up, 6 heading angle
 * about the target, 7 distance to the target.
 */
public class CameraMotion {

  /** Whether a focus flies the camera (NONE) or keeps it still (FIXED). */
  public static final class Alignment {
    public static final int NONE = 0;
    public static final int FIXED = 1;
    /** The host's camera animation modes: a moderate flight, or the plain one. */
    public static final int MODERATE = 2;
    public static final int DEFAULT = NONE;

    private Alignment() {}
  }

  /** Degrees turned per follow step while the camera idles. */
  private static final float FOLLOW_STEP = 0.1f;

  public final TweenManager tweenManager = new TweenManager();
  public final CameraController2 controller;
  public final CameraController2 rig;
  public final CameraController state;
  public final CameraController config;
  public NodeLayoutController layout;
  public NodeLayoutController listener;
  public float elapsed;
  public int index;
  public int alignment = Alignment.NONE;

  public CameraMotion(final CameraController2 controller, final NodeLayoutController layout) {
    this.controller = controller;
    this.rig = controller;
    this.state = controller.state;
    this.config = controller.state;
    this.layout = layout;
    this.listener = layout;
    Tween.registerAccessor(CameraController2.class, new RigAccessor());
  }

  /** Turns the idle camera a step about its target. */
  public void follow(final Vector3 position, final Vector3 direction) {
    final Vector3 target = controller.target;
    position.sub(target).rotate(Vector3.Y, FOLLOW_STEP).add(target);
    direction.set(target).sub(position).nor();
    final Vector3 right = direction.cpy().crs(Vector3.Y).nor();
    controller.setOrientation(position, direction, right.crs(direction).nor());
  }

  /** Turns the camera to the given heading (degrees) over the duration. */
  public void animate(final float angle, final float duration) {
    Tween.to(controller, 6, duration).target(angle).start(tweenManager);
  }

  public void cancel() {
    tweenManager.killAll();
  }

  public void dispose() {
    tweenManager.killAll();
  }

  /** Keeps the target within (or frees it from) the measured bounds. */
  public void applyConstraints(final DimensionMeasure measure, final boolean immediate) {
    if (measure == null || measure.bounds == null || !measure.active) {
      return;
    }
    final Vector3 center = measure.bounds.getCenter(new Vector3());
    if (immediate) {
      controller.target.set(center);
    } else {
      Tween.to(controller, 4, 0.5f).target(center.x, center.y, center.z).start(tweenManager);
    }
  }

  /** Ends a fly-to: input back as it was, the layout told the camera stopped. */
  public static final class FlyCallback implements TweenCallback {
    private final CameraBase rig;
    private final boolean inputState;
    private final NodeLayoutController listener;

    public FlyCallback(final CameraBase rig, final boolean inputState, final NodeLayoutController listener, final Object extra) {
      this.rig = rig;
      this.inputState = inputState;
      this.listener = listener;
    }

    @Override
    public void onEvent(final int type, final BaseTween<?> source) {
      if (type == TweenCallback.COMPLETE) {
        rig.inputState = inputState;
        rig.saveState();
        if (listener != null) {
          listener.setCameraMoving(false);
        }
      }
    }
  }

  /** Ends a return to the home view: the view saved, the layout told the camera stopped. */
  public static final class FollowCallback implements TweenCallback {
    private final CameraBase controller;
    private final NodeLayoutController layout;

    public FollowCallback(final CameraBase controller, final SceneNode root, final NodeLayoutController layout, final Object extra) {
      this.controller = controller;
      this.layout = layout;
    }

    @Override
    public void onEvent(final int type, final BaseTween<?> source) {
      if (type == TweenCallback.COMPLETE) {
        controller.saveState();
        if (layout != null) {
          layout.setCameraMoving(false);
        }
      }
    }
  }

  /** Reads and writes the orbit of a controller for the tweens. */
  static final class RigAccessor implements TweenAccessor<CameraController2> {
    @Override
    public int getValues(final CameraController2 rig, final int type, final float[] values) {
      final Vector3 eye = rig.camera.position, target = rig.target;
      switch (type) {
        case 2:
          values[0] = eye.y;
          return 1;
        case 4:
          values[0] = target.x;
          values[1] = target.y;
          values[2] = target.z;
          return 3;
        case 5:
          values[0] = rig.camera.up.x;
          values[1] = rig.camera.up.y;
          values[2] = rig.camera.up.z;
          return 3;
        case 6:
          values[0] = CameraMath.angleOf(eye.cpy().sub(target));
          return 1;
        case 7:
          values[0] = eye.dst(target);
          return 1;
        default:
          return 0;
      }
    }

    @Override
    public void setValues(final CameraController2 rig, final int type, final float[] values) {
      final Vector3 eye = rig.camera.position.cpy(), target = rig.target, up = rig.camera.up.cpy();
      float height = eye.y, angle = CameraMath.angleOf(eye.cpy().sub(target)), distance = eye.dst(target);
      switch (type) {
        case 2:
          height = values[0];
          break;
        case 4:
          eye.sub(target);
          target.set(values[0], values[1], values[2]);
          eye.add(target);
          height = eye.y;
          break;
        case 5:
          up.set(values[0], values[1], values[2]);
          break;
        case 6:
          angle = values[0];
          break;
        case 7:
          distance = values[0];
          break;
        default:
          return;
      }
      final float dy = height - target.y;
      final float radius = (float) Math.sqrt(Math.max(distance * distance - dy * dy, 0f));
      eye.set(target.x + MathUtils.sinDeg(angle) * radius, height, target.z + MathUtils.cosDeg(angle) * radius);
      rig.setOrientation(eye, target.cpy().sub(eye).nor(), up.isZero() ? Vector3.Y : up);
    }
  }
}
