/*
 * Turns keyboard, mouse and touch input into an orbit camera that circles, pans and dollies around
 * a movable target point, and starts following the scene on its own after an idle period. The
 * input callbacks only record state: button and key flags, pointer positions, and yaw, pitch and
 * pan velocities. update() consumes that state once per frame. It rotates the position about the
 * target, shifts target and position together for pans, decays every velocity toward zero, and
 * passes the result through constrainCamera, which clamps floor height, distance and tilt before
 * applying it. The sensitivities written by setMode are static, so every instance shares them. The
 * tweens started by setActive only advance while update keeps ticking the follower's tween
 * manager.
 */
package com.talrerel.osmose.visualization.gdxengine.camera;

import aurelienribon.tweenengine.Timeline;
import aurelienribon.tweenengine.Tween;
import aurelienribon.tweenengine.TweenEquations;

import com.badlogic.gdx.Application.ApplicationType;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input.Buttons;
import com.badlogic.gdx.Input.Keys;
import com.badlogic.gdx.graphics.Camera;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.utils.Disposable;
import com.badlogic.gdx.utils.TimeUtils;
import com.talrerel.osmose.visualization.gdxengine.core.EngineListener;
import com.talrerel.osmose.visualization.gdxengine.furniture.Furniture2;
import com.talrerel.osmose.visualization.gdxengine.layout.NodeLayoutController;
import com.talrerel.osmose.visualization.gdxengine.snap.BoundingBox2;
import com.talrerel.osmose.visualization.gdxengine.util.ArrayUtils;
import com.talrerel.osmose.visualization.gdxengine.util.IdleTimer;
import com.talrerel.osmose.visualization.gdxengine.support.Density;
import com.talrerel.osmose.visualization.gdxengine.util.TouchInputProcessor;

/**
 * Orbit camera: one-pointer drags rotate around the target, two pointers pan or zoom,
 * and the camera starts following automatically after an idle timeout.
 */
public class CameraController2 extends CameraBase implements Disposable {
    /**
     * Shared by every instance because they are static; setMode writes all three, and a mode or
     * density it does not match leaves the previous values, which are zero if setMode never
     * matched.
     */
    static private float moveSpeed;
    static private float zoomFactor;
    static private float rotateSpeed;
    /**
     * Reset by touchDown and setFollowTimeout and started from update; its elapsed value is
     * compared with followTimeout to decide when auto-follow begins.
     */
    final IdleTimer idleTimer;
    /**
     * Owns the tween manager and the elapsed counter that update advances each frame; setActive
     * builds its return animation on this object's manager.
     */
    public final CameraMotion follower;
    /**
     * Position last accepted by constrainCamera; hasMoved measures against it and constrainCamera
     * uses it to reject moves that cross to the other side of the target.
     */
    private final Vector3 lastPosition = new Vector3();
    NodeLayoutController listener;
    private final Vector2 pointer0Pos;
    private final Vector2 pointer1Pos;
    /**
     * Screen point of the last press that started a new click window; touchUp and touchDragged
     * measure tap slop from it.
     */
    private final Vector2 lastClickPos;
    private boolean dragging;
    /**
     * Orbit centre; rotations pivot on it and pans move it together with the camera position.
     */
    Vector3 target;
    /**
     * collided holds the last constrainCamera result, true when a position was accepted and
     * applied; update forces it false while autoFollowing is set.
     */
    boolean autoFollowing, followDisabled, collided;
    private long lastFrameTime;
    private boolean moveForward, moveBackward;
    private boolean primaryButtonDown;
    private boolean secondaryButtonDown;
    private boolean tertiaryButtonDown;
    private boolean panning;
    private long lastClickTime;
    /**
     * Snapshot written by saveState and consumed once by restoreState; all four are null when
     * nothing is saved.
     */
    private Vector3 savedPosition, savedUp, savedDirection, savedTarget;
    //Specifies the direction a drag or pan is occurring in
    private Vector2 lastDragDirection = new Vector2(0, 0), lastPanDirection = new Vector2(0, 0);

    /**
     * Degrees per update applied around world Y for yaw and around the camera's side axis for
     * pitch; touchDragged sets them and update decays them.
     */
    private float yawVelocity;
    private float pitchVelocity;
    /**
     * World units per update by which both target and position are shifted along the camera's side
     * and up axes.
     */
    private float panVelocityX;
    private float panVelocityY;

    /**
     * Sign each velocity had when it was last set; decay subtracts sign times decay and stops at
     * zero once the product turns negative, so a velocity never reverses.
     */
    private int yawDirX = 1;
    private int yawDirY = 1;
    private int panDirX, panDirY;
    /**
     * Amounts subtracted per update; touchDragged recomputes them as a tenth of the current
     * velocity, with a floor of 1 for pans and 0.2 for yaw and pitch.
     */
    private float yawDecay = 0.2f;
    private float pitchDecay = 0.2f;
    private float panDecayBase = 5f;

    private float panDecayY;

    /**
     * Negative disables auto-follow and zero makes the input handlers ignore everything; the
     * constructor starts at -1.
     */
    private float followTimeout;

    public CameraController2 (final Camera camera, final CameraController state, final NodeLayoutController listener, final int mode) {
        super(CameraBase.Kind.ORBIT, camera, state);
        this.listener = listener;

        final Vector3 position = camera.position.cpy();
        final Vector3 direction = camera.direction.cpy();
        final Vector3 up = camera.up.cpy();
        // Seeding lastPosition with the current position makes hasMoved false until the camera
        // drifts more than 0.1 away from it.
        lastPosition.set(position);
        target = state.target.cpy();

        constrainCamera(position);
        resetOrientation(position, direction, up);

        dragging = panning = false;
        pointer0Pos = new Vector2();
        pointer1Pos = new Vector2();
        enabled = true;

        lastClickTime = TimeUtils.millis();
        lastClickPos = new Vector2(0, 0);

        // Built after target and orientation exist, because the motion helper keeps a reference to
        // this controller.
        follower = new CameraMotion(this, listener);
        idleTimer = new IdleTimer();

        followTimeout = -1;

        // Sets the static sensitivities, so constructing a controller changes them for every other
        // instance too.
        setMode(mode);
    }

    /**
     * Selects the rotation, zoom and move sensitivities for the given mode and the current screen density.
     *
     * @param mode <code>int</code> - Define which mode should be used, see {@link Mode}
     */
    static public void setMode (int mode) {
        // Picks values by mode first and screen density second. For example, ROTATE at XHDPI gives
        // moveSpeed 0.05, so a 20-pixel one-pointer drag to the right sets yawVelocity to -1
        // degree per update.
        switch (mode) {
            case Mode.PAN:
                switch (EngineListener.SCREEN_DENSITY) {
                    case Density.LDPI:
                    case Density.MDPI:
                        rotateSpeed = 1.3f;
                        zoomFactor = 1f;
                        moveSpeed = 0.10f;
                        break;
                    case Density.TVDPI:
                        rotateSpeed = 1.5f;
                        zoomFactor = 1f;
                        moveSpeed = 0.09f;
                        break;
                    case Density.HDPI:
                        rotateSpeed = 1f;
                        zoomFactor = 2.5f;
                        moveSpeed = 0.07f;
                        break;
                    case Density.XHDPI:
                        rotateSpeed = 0.9f;
                        zoomFactor = 1.0f;
                        moveSpeed = 0.07f;
                        break;
                    case Density.XXHDPI:
                        rotateSpeed = 1f;
                        zoomFactor = 1f;
                        moveSpeed = 0.05f;
                        break;
                    case Density.XXXHDPI:
                        rotateSpeed = 1f;
                        zoomFactor = 1f;
                        moveSpeed = 0.05f;
                        break;
                    case Density.MAXIMUM:
                        rotateSpeed = 3.0f;
                        zoomFactor = 1f;
                        moveSpeed = 0.15f;
                        break;
                }
                break;
            case Mode.ROTATE:
                switch (EngineListener.SCREEN_DENSITY) {
                    case Density.LDPI:
                        rotateSpeed = 1.1f;
                        zoomFactor = 1f;
                        moveSpeed = 0.08f;
                        break;
                    case Density.MDPI:
                        rotateSpeed = 1.1f;
                        zoomFactor = 1f;
                        moveSpeed = 0.08f;
                        break;
                    case Density.TVDPI:
                        rotateSpeed = 1f;
                        zoomFactor = 1f;
                        moveSpeed = 0.07f;
                        break;
                    case Density.HDPI:
                        rotateSpeed = 1f;
                        zoomFactor = 1.5f;
                        moveSpeed = 0.07f;
                        break;
                    case Density.XHDPI:
                        rotateSpeed = 0.8f;
                        zoomFactor = 1f;
                        moveSpeed = 0.05f;
                        break;
                    case Density.XXHDPI:
                        rotateSpeed = 0.8f;
                        zoomFactor = 1f;
                        moveSpeed = 0.04f;
                        break;
                    case Density.XXXHDPI:
                        rotateSpeed = 0.7f;
                        zoomFactor = 1f;
                        moveSpeed = 0.03f;
                        break;
                    case Density.MAXIMUM:
                        rotateSpeed = 3.0f;
                        zoomFactor = 1f;
                        moveSpeed = 0.15f;
                        break;
                }
                break;
            case Mode.ZOOM:
                switch (EngineListener.SCREEN_DENSITY) {
                    case Density.LDPI:
                    case Density.MDPI:
                        rotateSpeed = 1.5f;
                        zoomFactor = 1f;
                        moveSpeed = 0.13f;
                        break;
                    case Density.TVDPI:
                        rotateSpeed = 1.5f;
                        zoomFactor = 1f;
                        moveSpeed = 0.09f;
                        break;
                    case Density.HDPI:
                        rotateSpeed = 2f;
                        zoomFactor = 4f;
                        moveSpeed = 0.11f;
                        break;
                    case Density.XHDPI:
                        rotateSpeed = 1.1f;
                        zoomFactor = 1f;
                        moveSpeed = 0.09f;
                        break;
                    case Density.XXHDPI:
                        rotateSpeed = 1.2f;
                        zoomFactor = 1f;
                        moveSpeed = 0.07f;
                        break;
                    case Density.XXXHDPI:
                        rotateSpeed = 1.2f;
                        zoomFactor = 1f;
                        moveSpeed = 0.06f;
                        break;
                    case Density.MAXIMUM:
                        rotateSpeed = 3.0f;
                        zoomFactor = 1f;
                        moveSpeed = 0.15f;
                        break;
                }
                break;
        }
    }

    @Override
    public final void setActive (final boolean active) {
        // Activating animates back to the view stored in the follower's state; deactivating snaps
        // the orientation to that state directly.
        if (active) {
            final CameraMotion follower = this.follower;
            // Stops any running animation first, so a second activation never stacks tweens on the
            // same controller.
            follower.tweenManager.killAll();
            final Vector3 position = new Vector3();
            final Vector3 direction = new Vector3();
            final Vector3 up = new Vector3();
            follower.controller.getOrientation(position, direction, up);
            final BoundingBox2 bounds = follower.state.getFocusBounds();
            if (bounds != null && bounds.isValid()) {
                final Vector3 dimensions = new Vector3();
                final Vector3 center = new Vector3();
                bounds.getCenter(center);
                bounds.getDimensions(dimensions);
                // Angles above 180 are driven to 360 and the rest to 0. For example, an angle of
                // 350 targets 360 and differs by 10, which is over the 5-degree limit and starts
                // the animation.
                final float angle = CameraMath.angleOf(position.cpy().sub(center));
                final float targetAngle;
                if (angle > 180f) {
                    targetAngle = 360f;
                } else {
                    targetAngle = 0f;
                }
                // When the camera sits more than 1 unit from the stored position and something is
                // selected, the first selected item is re-aligned to its wall or floor before the
                // camera moves back.
                if (!position.epsilonEquals(follower.state.position, 1f) && follower.state.scene.selection.isNotEmpty()) {
                    final Furniture2 item = follower.state.scene.selection.handles.first();
                    if (item != null && item.snappedToWall) {
                        follower.layout.alignToWall(item, 0.001f);
                    } else if (item != null && item.snappedToFloor) {
                        follower.layout.alignToFloor(item, 0.001f);
                    }
                }
                // Animate back to the stored view when it is far away or seen from another side
                if (position.cpy().sub(follower.state.position).len() > 100f || Math.abs(angle - targetAngle) > 5f) {
                    // The stored orbit radius, used as the end value of the distance tween so the
                    // camera returns at the original distance.
                    final float distance = follower.state.position.dst(follower.state.target);
                    CameraMath.flatten(center);
                    // A parallel timeline, so target, up, angle, distance and height all run
                    // together for 2 seconds; the integer given to each Tween.to is the tween type
                    // handed to the accessor registered for the controller.
                    final Timeline sequence = Timeline.createParallel();
                    final Tween targetTween = Tween.to(follower.controller, 4, 2f)
                            .target(follower.state.target.x, follower.state.target.y, follower.state.target.z);
                    targetTween.ease(TweenEquations.easeInOutExpo);
                    final Timeline withUp = sequence.push(targetTween)
                            .push(Tween.to(follower.controller, 5, 2f).target(follower.state.up.x, follower.state.up.y, follower.state.up.z));
                    final Tween angleTween = Tween.to(follower.controller, 6, 2f).target(targetAngle);
                    angleTween.ease(TweenEquations.easeInOutExpo);
                    final Timeline withAngle = withUp.push(angleTween);
                    final Tween distanceTween = Tween.to(follower.controller, 7, 2f).target(distance);
                    distanceTween.ease(TweenEquations.easeInOutExpo);
                    final Timeline withDistance = withAngle.push(distanceTween);
                    final Tween heightTween = Tween.to(follower.controller, 2, 2f).target(follower.state.position.y);
                    heightTween.ease(TweenEquations.easeInOutExpo);
                    final Timeline timeline = withDistance.push(heightTween);
                    timeline.setCallbackTriggers(9);
                    timeline.setCallback(new CameraMotion.FollowCallback(follower.controller, follower.state.scene.root, follower.layout, null));
                    // Runs on the follower's manager, which only advances when update calls
                    // tweenManager.update with the frame delta.
                    timeline.start(follower.tweenManager);
                }
            }
            // Cleared whether or not an animation was started, so auto-follow has to be triggered
            // again by the idle logic.
            autoFollowing = false;
        } else {
            // The direction is rebuilt as the normalized vector from the stored position to the
            // stored target, and target is copied so later pans do not alter the stored state.
            resetOrientation(state.position.cpy(), state.target.cpy().sub(state.position.cpy()).nor(), state.up.cpy());
            target = state.target.cpy();
            super.setActive(false);
        }
    }

    /**
     * Returns true only when the position was accepted and applied through setOrientation, and
     * false when it was rejected or unchanged. The argument is modified in place, which is why
     * callers pass a fresh vector.
     */
    private boolean constrainCamera (final Vector3 position) {
        // A new offset pointing into the opposite half-space from the last accepted one is
        // refused. For example, a zoom step longer than the current distance would carry the
        // camera through the target, reversing the offset, so it is refused.
        if (lastPosition.cpy().sub(target).nor().dot(position.cpy().sub(target).nor()) < 0) {return false;}
        // Moves under 0.1 are ignored, which leaves lastPosition and the orientation untouched.
        if (lastPosition.epsilonEquals(position, 0.1f)) {
            return false;
        }

        final float targetDist = target.dst(position);
        // Builds a basis looking at the target: the right axis comes from world Y crossed with the
        // view axis, and the up axis from view crossed with right, so the camera does not roll.
        Vector3 zAxis = target.cpy().sub(position.cpy()).nor();
        Vector3 xAxis = Vector3.Y.cpy().crs(zAxis.cpy()).nor();
        Vector3 yAxis = zAxis.cpy().crs(xAxis.cpy().nor());

        if (position.y < 5) {
            position.y = 5;
            // After lifting the camera to the floor height of 5, the offset is rescaled to the
            // distance it had before, so hitting the floor slides the camera along a sphere
            // instead of pulling it in. If the rescale drops it below 5 again, it is lifted once more.
            position.set(target.cpy().add(position.cpy().sub(target).setLength(targetDist)));
            // Example with the target at height 0: (0,2,10) is lifted to (0,5,10), rescaled to its
            // old length of about 10.2 to give (0,4.56,9.12), and lifted once more to (0,5,9.12).
            if (position.y < 5) {
                position.y = 5;
            }
            zAxis = target.cpy().sub(position.cpy()).nor();
            yAxis.set(Vector3.Y); //Set the yaxis to Y so the camera won't roll if the view goes directly down.

        }

        // Measured after any floor correction; when closer than minDistance, the camera is pushed
        // outward along the same line by the shortfall.
        final Vector3 dist2 = position.cpy().sub(target.cpy());
        final float l = dist2.len();
        if (l <= state.minDistance) {
            position.add(dist2.nor().scl(state.minDistance - l));
        }

        // Reject views tilted more than about 85 degrees from the vertical
        if (Math.acos(Vector3.Y.cpy().dot(yAxis)) < 1.483529806137085) {
            // Beyond maxDistance the camera is pulled in by the excess. For example, with a
            // maximum of 100 and a length of 120, a step of -20 along the outward direction leaves
            // it at 100.
            if (l <= state.maxDistance) {
                setOrientation(position, zAxis, yAxis);
                lastPosition.set(position);
            } else {
                position.add(dist2.nor().scl(state.maxDistance - l));
                setOrientation(position, zAxis, yAxis);
                lastPosition.set(position);
            }
        } else {
            return false;
        }

        return true;
    }

    /**
     * Points the camera along the line from the given position to the target, keeping the camera position.
     */
    public final void orientToward (final Vector3 eyePosition) {
        // Uses the same basis construction as constrainCamera; the null position asks
        // setOrientation to change only the axes.
        final Vector3 zAxis = target.cpy().sub(eyePosition.cpy()).nor();
        final Vector3 xAxis = Vector3.Y.cpy().crs(zAxis.cpy()).nor();
        final Vector3 yAxis = zAxis.cpy().crs(xAxis.cpy().nor());
        setOrientation(null, zAxis, yAxis);
    }

    @Override
    public final void keyDown (final int keycode) {
        // Keys only set flags; update turns held flags into rotation or movement each frame,
        // scaled by frame time.
        switch (keycode) {
            case Keys.UP:
                pitchUp = true;
                break;
            case Keys.DOWN:
                pitchDown = true;
                break;
            case Keys.LEFT:
                yawLeft = true;
                break;
            case Keys.RIGHT:
                yawRight = true;
                break;
            case Keys.PLUS:
            case Keys.PAGE_UP:
                moveForward = true;
                break;
            case Keys.MINUS:
            case Keys.PAGE_DOWN:
                moveBackward = true;
                break;
            case Keys.SPACE:
                // Space triggers the animated return to the stored view.
                setActive(true);
                break;
        }
    }

    @Override
    public final void keyUp (final int keycode) {
        // Releasing a key clears the flag set in keyDown; Space has no release action.
        switch (keycode) {
            case Keys.UP:
                pitchUp = false;
                break;
            case Keys.DOWN:
                pitchDown = false;
                break;
            case Keys.LEFT:
                yawLeft = false;
                break;
            case Keys.RIGHT:
                yawRight = false;
                break;
            case Keys.PLUS:
            case Keys.PAGE_UP:
                moveForward = false;
                break;
            case Keys.MINUS:
            case Keys.PAGE_DOWN:
                moveBackward = false;
                break;
        }
    }

    @Override
    public final void touchDown (final int screenX, final int screenY, final int pointer, final int button) {
        // Any press while auto-follow is allowed restarts the idle countdown and stops an active
        // follow.
        if ((followTimeout >= 0)) {
            idleTimer.reset();
            autoFollowing = false;
        }
        // A timeout of exactly zero disables all pointer and mouse handling below.
        if (followTimeout != 0) {
            if (button == Buttons.RIGHT || button == Buttons.LEFT || button == Buttons.MIDDLE) {

                // Left button drives rotation, middle button panning and right button dollying in
                // touchDragged.
                if (button == Buttons.LEFT) {
                    primaryButtonDown = true;
                } else if (button == Buttons.MIDDLE) {
                    secondaryButtonDown = true;
                } else if (button == Buttons.RIGHT) {
                    tertiaryButtonDown = true;
                }

                // The first pointer starts a one-pointer drag, and a second pointer switches
                // touchDragged to the two-pointer pan or pinch branch.
                if (pointer == 0) {
                    pointer0Pos.set(screenX, screenY);
                    if (!dragging) {
                        dragging = true;
                    }
                } else if (pointer == 1) {
                    pointer1Pos.set(screenX, screenY);
                    if (!panning) {
                        panning = true;
                    }
                }

                final long lastClickTime = this.lastClickTime;
                // A press within 500 ms of the recorded one keeps lastClickTime and lastClickPos
                // unchanged, so the slop checks in touchUp and touchDragged still measure from the
                // first press.
                if (TimeUtils.millis() - lastClickTime < 500f) {
                    if (Gdx.app.getType() != ApplicationType.Android && Gdx.app.getType() != ApplicationType.iOS) {
                        if (screenX == (int) lastClickPos.x && screenY == (int) lastClickPos.y) {
                            // double click: no action
                        }
                    } else {
                        if (TouchInputProcessor.isWithin(screenX, (int) lastClickPos.x, TouchInputProcessor.touchSlop) &&
                                TouchInputProcessor.isWithin(screenY, (int) lastClickPos.y, TouchInputProcessor.touchSlop)) {
                            // double tap: no action
                        }
                    }
                } else {
                    this.lastClickTime = TimeUtils.millis();
                    lastClickPos.set(screenX, screenY);
                }
            }
        }
    }

    @Override
    public final void touchUp (final int screenX, final int screenY, final int pointer, final int button) {
        if (followTimeout != 0) {

            // Reports the camera as stopped when it is within 0.1 of the last accepted position.
            if (enabled && !hasMoved()) {
                listener.setCameraMoving(false);
            }

            if (button == Buttons.RIGHT || button == Buttons.LEFT || button == Buttons.MIDDLE) {

                if (button == Buttons.LEFT) {
                    primaryButtonDown = false;
                } else if (button == Buttons.MIDDLE) {
                    secondaryButtonDown = false;
                } else if (button == Buttons.RIGHT) {
                    tertiaryButtonDown = false;
                }
                if (pointer == 0) {
                    // A release close to the recorded press counts as a tap and zeroes every
                    // velocity, so a tap stops a coasting rotation or pan.
                    if (lastClickPos.dst(screenX, screenY) < TouchInputProcessor.touchSlop) {
                        yawVelocity = pitchVelocity = panVelocityX = panVelocityY = 0f;
                        if (enabled) {
                            listener.setCameraMoving(false);
                        }
                    }
                    dragging = false;
                } else if (pointer == 1) {
                    // Releasing the second pointer ends two-pointer mode while the first pointer
                    // can keep dragging.
                    panning = false;
                }
            }
        }
    }

    @Override
    public final void touchDragged (final int screenX, final int screenY, final int pointer) {
        if (followTimeout != 0) {
            if (dragging) {
                if (!panning) {
                    if (primaryButtonDown) {
                        // Rotation speed is the pixel movement since the last event times
                        // moveSpeed; the horizontal delta is negated so dragging right yaws the
                        // other way.
                        final float deltaX = (screenX - pointer0Pos.x) * moveSpeed * -1f;
                        final float deltaY = (screenY - pointer0Pos.y) * moveSpeed * 1f;
                        if (Gdx.app.getType() == ApplicationType.WebGL) {
                            // On WebGL zero deltas keep the previous velocity
                            if (deltaX != 0) {
                                yawVelocity = deltaX;
                                yawDirX = yawVelocity < 0 ? -1 : 1;
                            }
                            if (deltaY != 0) {
                                this.pitchVelocity = deltaY;
                                yawDirY = pitchVelocity < 0 ? -1 : 1;
                            }

                        } else {
                            yawVelocity = deltaX;
                            yawDirX = yawVelocity < 0 ? -1 : 1;
                            this.pitchVelocity = deltaY;
                            yawDirY = pitchVelocity < 0 ? -1 : 1;
                        }
                    } else if (secondaryButtonDown) {
                        // Pan scale is the length of the camera position vector divided by the
                        // view size, so the same drag moves further when the camera is further
                        // from the origin.
                        Vector3 d = new Vector3();
                        getOrientation(d, new Vector3(), new Vector3());
                        final float sceneScale = d.len() / viewSize.len();
                        final float deltaX = (screenX - pointer0Pos.x) * sceneScale;
                        final float deltaZ = (screenY - pointer0Pos.y) * sceneScale;
                        if (deltaX != 0f) {
                            panVelocityX = deltaX;
                            panDirX = panVelocityX < 0 ? -1 : 1;
                        }
                        if (deltaZ != 0f) {
                            panVelocityY = deltaZ;
                            panDirY = panVelocityY < 0 ? -1 : 1;
                        }

                    } else if (tertiaryButtonDown) {
                        final float deltaY = screenY - pointer0Pos.y;
                        final Vector3 position = new Vector3();
                        final Vector3 direction = new Vector3();
                        getOrientation(position, direction, new Vector3());
                        // Dollies along the view direction by 50 units per pixel of vertical
                        // movement; constrainCamera may refuse the result.
                        final Vector3 moveAmt = direction.cpy().nor().scl(deltaY * 1f * 50);
                        position.add(moveAmt);
                        collided = constrainCamera(position);
                    }
                } else {
                    // p1 and p2 hold the current pointer positions while pointer0Pos and
                    // pointer1Pos still hold the previous ones, so the pinch length and the
                    // per-pointer motion can both be measured.
                    Vector2 p1 = pointer0Pos.cpy();
                    Vector2 p2 = pointer1Pos.cpy();
                    if (pointer == 0) {
                        p1.set(screenX, screenY);
                    } else if (pointer == 1) {
                        p2.set(screenX, screenY);
                    }
                    final Vector3 position = new Vector3();
                    final Vector3 direction = new Vector3();
                    getOrientation(position, direction, new Vector3());

                    final float lastVec = pointer1Pos.cpy().sub(pointer0Pos).len();
                    final float currentVec = p2.cpy().sub(p1).len();

                    final Vector2 dragVec = p1.cpy().sub(pointer0Pos);
                    final Vector2 panVec = p2.cpy().sub(pointer1Pos);

                    if ((int) dragVec.x != 0 || (int) dragVec.y != 0) {
                        //There was movement, so we have a direction! Otherwise, keep the last one
                        lastDragDirection = dragVec.cpy().nor();
                    }

                    if ((int) panVec.x != 0 || (int) panVec.y != 0) {
                        //There was movement, so we have a direction! Otherwise, keep the last one
                        lastPanDirection = panVec.cpy().nor();
                    }

                    // Average of both pointers' movement; only the pan branch uses it.
                    final Vector2 move = dragVec.add(panVec).scl(1f / 2f);

                    // For unit vectors the dot product never exceeds 1, so the test effectively
                    // requires pointers within about 26 degrees of each other, because acos of 0.9
                    // is about 25.8.
                    double dirDot = lastDragDirection.dot(lastPanDirection);
                    //Check if both pointers move in roughly the same direction
                    if (dirDot < 1.1f && dirDot > 0.9f) {
                        //Both pointers move the same way: pan the camera
                        final float sceneScale = position.len() / viewSize.len();
                        final float yaw = move.x * rotateSpeed * 1f * sceneScale;
                        final float zoom = move.y * rotateSpeed * 1f * sceneScale;

                        panVelocityX = yaw;
                        panDirX = panVelocityX < 0 ? -1 : 1;
                        panVelocityY = zoom;
                        panDirY = panVelocityY < 0 ? -1 : 1;
                    } else if (panVelocityX == 0 && panVelocityY == 0) {
                        //The pointers move in different directions: zoom the camera instead, but only while no pan is running
                        final Vector3 amt = direction.cpy().nor().scl((currentVec - lastVec) * 5f * zoomFactor);
                        position.add(amt);
                        collided = constrainCamera(position);
                    }
                }
                // Stored after all deltas are computed, so each event measures movement since the
                // previous event only.
                if (pointer == 0) {
                    pointer0Pos.set(screenX, screenY);
                } else if (pointer == 1) {
                    pointer1Pos.set(screenX, screenY);
                }
            }
            // Each decay is recomputed as a tenth of the velocity, so a flick stops in about ten
            // updates. For example, a yaw of 3 decays by 0.3 per update, while a yaw of 1 uses the
            // 0.2 floor and stops after five.
            if (panVelocityX != 0) {
                panDecayBase = Math.abs(panVelocityX) / 10f;
                if (panDecayBase < 1) {
                    panDecayBase = 1;
                }
            }
            if (panVelocityY != 0) {
                panDecayY = Math.abs(panVelocityY) / 10f;
                if (panDecayY < 1) {
                    panDecayY = 1;
                }
            }
            if (yawVelocity != 0) {
                yawDecay = Math.abs(yawVelocity) / 10f;
                if (yawDecay < 0.2f) {
                    yawDecay = 0.2f;
                }
            }
            if (pitchVelocity != 0) {
                pitchDecay = Math.abs(pitchVelocity) / 10f;
                if (pitchDecay < 0.2f) {
                    pitchDecay = 0.2f;
                }
            }
            // Reports movement only once the pointer is more than touchSlop plus 5 pixels from the
            // recorded press.
            if (enabled && lastClickPos.dst(screenX, screenY) > TouchInputProcessor.touchSlop + 5) {
                listener.setCameraMoving(true);
            }
        }
    }

    @Override
    public final void scrolled (final int amount) {
        if (followTimeout != 0) {
            final Vector3 position = new Vector3();
            Vector3 direction = new Vector3();
            getOrientation(position, direction, new Vector3());
            // A positive amount moves away from the target. For example, amount 1 with zoomFactor
            // 1 moves 150 units back along the view direction.
            final Vector3 moveAmt = direction.cpy().nor().scl(-amount * 0.6f * 250 * zoomFactor);
            position.add(moveAmt);
            collided = constrainCamera(position);
        }
    }

    @Override
    public final void update () {
        // Clears drag state whenever nothing is touched, so a missed touchUp cannot leave a drag
        // running.
        if (!Gdx.app.getInput().isTouched()) {
            dragging = panning = false;
        }
        final long now = TimeUtils.millis();
        if (lastFrameTime == 0) {
            lastFrameTime = now;
        }
        // Motion is scaled to a 16 ms frame, so a 32 ms gap doubles each key step; on the first
        // frame the delta is zero.
        final float delta = (now - lastFrameTime) / 16f;
        final Vector3 position = new Vector3();
        final Vector3 direction = new Vector3();
        final Vector3 up = new Vector3();
        getOrientation(position, direction, up);

        // Side axis for pitch, taken from the current up and direction before any of this frame's
        // changes.
        final Vector3 pitchAxis = up.cpy().crs(direction.cpy()).nor();
        if (yawRight) {
            position.rotate(up.cpy(), 0.6f * delta);
        }
        if (yawLeft) {
            position.rotate(up.cpy(), 0.6f * delta * -1);
        }
        if (pitchUp) {
            position.rotate(pitchAxis.cpy(), 0.6f * delta);
        }
        if (pitchDown) {
            position.rotate(pitchAxis.cpy(), 0.6f * delta * -1);
        }
        // Held move keys step 60 units per 16 ms along the view direction.
        if (moveForward) {
            final Vector3 moveAmt = direction.cpy().nor().scl(0.6f * delta * 100);
            position.add(moveAmt);
        }
        if (moveBackward) {
            final Vector3 moveAmt = direction.cpy().nor().scl(delta * -0.6f * 100);
            position.add(moveAmt);
        }
        // Subtracting the target makes the velocity rotations pivot on the target; it is added
        // back afterwards.
        position.sub(target);
        position.rotate(Vector3.Y.cpy(), yawVelocity);
        position.rotate(pitchAxis.cpy(), pitchVelocity);
        position.add(target);
        // On WebGL during a drag the velocity is applied once and cleared, so each drag event
        // moves the camera exactly once with no coasting.
        if (dragging && Gdx.app.getType() == ApplicationType.WebGL) {
            yawVelocity = pitchVelocity = 0;
        } else {
            this.yawVelocity -= yawDirX * yawDecay;
            this.pitchVelocity -= yawDirY * pitchDecay;
            if (yawDirX * yawVelocity < 0) {
                yawVelocity = 0;
            }
            if (yawDirY * pitchVelocity < 0) {
                pitchVelocity = 0;
            }
        }
        // Target and position are shifted by the same offset, so panning leaves the view direction
        // unchanged.
        target.add(up.cpy().nor().scl(panVelocityY));
        target.add(pitchAxis.cpy().nor().scl(panVelocityX));
        position.add(up.cpy().nor().scl(panVelocityY)).add(pitchAxis.cpy().nor().scl(panVelocityX));

        // While the middle button is held, pan velocity is applied once and cleared, so mouse
        // panning tracks each event without coasting.
        if (secondaryButtonDown) {
            panVelocityX = panVelocityY = 0;
        } else {
            this.panVelocityX -= panDirX * panDecayBase;
            this.panVelocityY -= panDirY * panDecayY;
            if (panDirX * panVelocityX < 0) {
                panVelocityX = 0;
            }
            if (panDirY * panVelocityY < 0) {
                panVelocityY = 0;
            }
        }

        if (enabled && collided && !hasMoved() && !dragging && !panning) {
            listener.setCameraMoving(false);
        }

        if (followTimeout >= 0) {
            // The idle timer is started when it is not running, or when the last constrained move
            // was accepted but left the camera within 0.1 of its previous position.
            if (enabled && !followDisabled && ((collided && !hasMoved()) || !idleTimer.running)) {
                idleTimer.start();
            }
        }

        // Auto-follow needs an enabled, non-disabled controller outside kiosk and demo modes, a
        // non-negative timeout that has elapsed, and at least one scene item.
        if (!listener.isKioskMode() && !listener.isDemoMode() && followTimeout >= 0 && enabled && !followDisabled &&
                idleTimer.elapsed() >= followTimeout && state.scene.items.size > 0) {

            // Follow is armed at the moment elapsed idle time is within 0.1 of the timeout, or
            // every 4 units of follower elapsed time when the timeout is zero; once armed, follow
            // runs every frame.
            if (ArrayUtils.nearlyEqual(idleTimer.elapsed(), followTimeout, 0.1f) ||
                    (followTimeout == 0 && follower.elapsed / 4 >= 1)) {
                follower.elapsed = 0;
                autoFollowing = true;
            }

            if (autoFollowing) {
                // Whatever follow leaves in position is what constrainCamera applies at the end of
                // this frame.
                follower.follow(position, direction);
            }
        } else if ((listener.isKioskMode() || listener.isDemoMode()) && idleTimer.elapsed() >= 30 &&
                Gdx.app.getType() != ApplicationType.WebGL) {
            // In kiosk or demo mode, except on WebGL, the scene is reset once when idle time
            // crosses 30, and then following starts.
            if (ArrayUtils.nearlyEqual(idleTimer.elapsed(), 30, 0.1f) ||
                    (followTimeout == 0 && follower.elapsed / 4 >= 1)) {
                listener.resetScene(listener.currentScene, listener.isKioskMode(), true);
                follower.elapsed = 0;
                autoFollowing = true;
            }
            if (autoFollowing) {
                follower.follow(position, direction);
            }
        }

        lastFrameTime = now;
        // Applies this frame's position; collided stays false during auto-follow so the idle logic
        // does not restart the timer.
        collided = constrainCamera(position) && !autoFollowing;

        final CameraMotion follower = this.follower;
        // Tweens advance by the real frame time in seconds, separately from the 16 ms scaling used
        // for input motion.
        final float deltaTime = Gdx.graphics.getDeltaTime();
        follower.tweenManager.update(deltaTime);
        follower.elapsed = deltaTime + follower.elapsed;

    }

    @Override
    public final void saveState () {
        // Copies are stored, so later camera changes do not alter the snapshot.
        final Vector3 position = camera.position;
        final Vector3 direction = camera.direction;
        final Vector3 up = camera.up;
        savedTarget = this.target.cpy();
        savedPosition = position.cpy();
        savedDirection = direction.cpy();
        savedUp = up.cpy();
    }

    @Override
    public final void restoreState () {
        // The snapshot is applied at most once and then cleared, so a second restore without a new
        // save does nothing.
        if (savedPosition != null) {
            target = savedTarget;
            setOrientation(savedPosition, savedDirection, savedUp);
        }
        savedUp = savedPosition = savedDirection = savedTarget = null;
    }

    private boolean hasMoved () {
        // True when the camera sits more than 0.1 from the last position constrainCamera accepted.
        return !ArrayUtils.nearlyEqual(lastPosition.dst(camera.position), 0.0f, 0.1f);
    }

    /**
     * Writes into the caller's vectors with set, so the caller keeps its own instances and later
     * camera changes do not reach them.
     */
    public final void copyStateTo (CameraState state) {
        final Vector3 position = camera.position;
        state.position.set(position);
        final Vector3 direction = camera.direction;
        state.direction.set(direction);
        final Vector3 up = camera.up;
        state.up.set(up);
        final Vector3 target = this.target;
        state.target.set(target);
    }

    @Override
    public void dispose () {
        // Releases the follower's resources; the camera itself is left alone.
        if (follower != null) {
            follower.dispose();
        }
    }

    /**
     * How long the camera stays idle before it starts following automatically.
     * With 0 touch input is ignored and following starts right away; a negative value disables auto-follow.
     *
     * @param seconds <code>float</code>
     */
    public final void setFollowTimeout (float seconds) {
        // Resetting the timer makes the new timeout count from this call rather than from earlier
        // idle time.
        followTimeout = seconds;
        idleTimer.reset();
    }

    /**
     * Sensitivity presets selectable with {@link CameraController2#setMode(int)}.
     */
    public static final class Mode {
        public static final int ROTATE = 1;
        public static final int PAN = 2;
        public static final int ZOOM = 3;
        /**
         * Lists every mode constant that setMode handles.
         */
        private static final int[] VALUES = {ROTATE, PAN, ZOOM};

        public static int[] values () {
            // Returns a copy, so callers cannot change the shared array.
            return VALUES.clone();
        }

        protected Mode () {
        }
    }
}
