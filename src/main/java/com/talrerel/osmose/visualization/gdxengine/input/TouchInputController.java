package com.talrerel.osmose.visualization.gdxengine.input;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.InputProcessor;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.utils.Disposable;
import com.badlogic.gdx.utils.Timer;
import com.talrerel.osmose.visualization.gdxengine.furniture.Furniture2;
import com.talrerel.osmose.visualization.gdxengine.furniture.scene.SceneNode;
import com.talrerel.osmose.visualization.gdxengine.gesture.Stopwatch;
import com.talrerel.osmose.visualization.gdxengine.util.TouchInputProcessor;
import com.talrerel.osmose.visualization.gdxengine.input2.AbstractDragTool;
import com.talrerel.osmose.visualization.gdxengine.input2.AngleDragController;
import com.talrerel.osmose.visualization.gdxengine.input2.SceneInputHandler;
import com.talrerel.osmose.visualization.gdxengine.input2.TranslationController;
import com.talrerel.osmose.visualization.gdxengine.toolbar.NudgeListener;
import com.talrerel.osmose.visualization.gdxengine.toolbar.NudgeToolbar;
import com.talrerel.osmose.visualization.gdxengine.toolbar.SelectionToolbar;
import com.talrerel.osmose.visualization.gdxengine.toolbar.ToolPanel;
import com.talrerel.osmose.visualization.gdxengine.interfaces.Model3D;
import com.talrerel.osmose.visualization.gdxengine.layout.CameraController;
import com.talrerel.osmose.visualization.gdxengine.layout.ModelScene;
import com.talrerel.osmose.visualization.gdxengine.layout.SelectionSet;

/**
 * Scene input processor that drives the placement tools of the selection.
 * Ignores events while disabled or locked.
 *
 */
public final class TouchInputController
        implements InputProcessor, Disposable, NudgeListener {

    /** Current tool. */
    public SceneInputHandler tool;
    /** Drag tool. */
    public AbstractDragTool panner;
    /** Angle tool. */
    public AngleDragController viewer;
    /** Translation tool. */
    public TranslationController orbiter;
    /** Whether the current tool is shown and catching events. */
    public boolean active;
    /** Tool panel shown next to the selection. */
    public ToolPanel cursor;
    /** Nudge toolbar shown next to the selection. */
    public NudgeToolbar indicator;
    /** Current furniture selection. */
    public SelectionSet model;
    /** Kind of the last nudge. See {@code PointerButton} values. */
    private int buttonKind;
    /** Current tool mode. See {@code ToolMode} values. */
    private int mode;
    /** Repeats nudges while a toolbar button is held. */
    private final HoldRepeatTask holdRepeat = new HoldRepeatTask();
    /** Position of the last touch down, (-1, -1) when cleared. */
    private final Vector2 pressPoint = new Vector2(-1f, -1f);
    /** Associated camera controller. */
    private final CameraController camera;
    /** Whether this processor can be used. */
    public boolean enabled;
    /** The furniture the shown tool acts on, and whether a tool is attached to it. */
    public SceneNode target;
    public boolean attached;
    /** Whether touch events are ignored. */
    public boolean locked;
    /** Related scene. */
    protected final ModelScene context;
    /** Measures how long a toolbar button is held. */
    private final Stopwatch clock;

    /**
     * Creates an enabled, unlocked processor.
     *
     * @param scene related scene
     * @param scope related camera controller
     */
    public TouchInputController(
            final ModelScene scene,
            final CameraController scope
    ) {
        // The mode starts at 0, which is no ToolMode value, so refreshModeAt does nothing and the
        // tool stays null until a mode is set.
        camera = scope;
        enabled = true;
        locked = false;
        context = scene;
        clock = new Stopwatch();
    }

    /** Enables and unlocks this processor. */
    public final void reset() {
        enabled = true;
        locked = false;
    }

    /** Hides the tool and toolbars and disables this processor. */
    public final void disable() {
        // Hidden before clearing the flag, because deactivate only calls onHide while enabled.
        deactivate();
        cursor.dismiss();
        indicator.dismiss();
        enabled = false;
    }

    /** Changes the current mode and its tool, if enabled. */
    private void setMode(final int newMode) {
        // While disabled, both mode and tool keep their previous values. SELECT and ZOOM share the
        // drag tool; FLOOR and unknown modes leave no tool.
        if (enabled) {
            mode = newMode;
            switch (newMode) {
                case ToolMode.SELECT:
                case ToolMode.ZOOM:
                    tool = panner;
                    break;
                case ToolMode.PAN:
                    tool = viewer;
                    break;
                case ToolMode.ROTATE:
                    tool = orbiter;
                    break;
                default:
                    tool = null;
            }
        }
    }

    /** Changes the mode, hiding the old tool and showing the new one if a tool was shown. */
    private void switchMode(final int newMode) {
        final boolean shown = active;
        deactivate();
        setMode(newMode);
        if (shown) {
            activate();
        }
    }

    /** Shows the current tool, if enabled and not yet active. */
    private void activate() {
        if (enabled && !active) {
            for (final Furniture2 f : context.items) {
                f.setLayersVisible(false, true);
            }
            // Active is only set with a non-null tool; the touch handlers call the tool only when
            // active.
            if (tool != null) {
                tool.onShow();
                active = true;
                target = model != null && model.handles.size > 0 ? model.handles.first() : null;
                attached = target != null;
            }
        }
    }

    /** Hides the current tool. */
    private void deactivate() {
        // Layers are updated even when disabled or inactive; onHide only runs for a tool that was
        // shown.
        for (final Furniture2 f : context.items) {
            f.setLayersVisible(false, true);
        }
        if (tool != null && enabled && active) {
            tool.onHide();
            active = false;
        }
    }

    @Override
    public final boolean keyDown(final int code) {
        return false;
    }

    @Override
    public final boolean keyUp(final int code) {
        return false;
    }

    @Override
    public final boolean keyTyped(final char code) {
        return false;
    }

    @Override
    public final boolean touchDown(
            final int x, final int y, final int finger, final int click) {
        // Only the first finger drives the tool. Other fingers are absorbed while a tool is shown,
        // so later processors get no multi-touch gesture then.
        boolean absorb = false;
        if (enabled && !locked) {
            if (finger == 0) {
                if (active) {
                    pressPoint.set(x, y);
                    tool.touchDown(x, y, finger);
                }
            } else {
                absorb = active;
            }
        }
        return absorb;
    }

    @Override
    public final boolean touchUp(
            final int x, final int y, final int finger, final int click) {
        boolean absorb;
        // A release within the drag tolerance of the press point counts as a tap and is passed on
        // without calling tool.touchUp. A cleared press point (-1, -1) never counts as a tap.
        if (!enabled || locked) {
            absorb = false;
        } else if (finger != 0) {
            absorb = active;
        } else if (
            // Release close to the touch down point.
            active && pressPoint.x >= 0 && pressPoint.y >= 0 &&
                    Vector2.dst(pressPoint.x, pressPoint.y, x, y) <=
                        TouchInputProcessor.DRAG_TOLERANCE) {
            absorb = false;
        } else {
            // The handle position is copied because project overwrites its argument. Project gives
            // a bottom-left origin, so y is flipped for showAt, e.g. y 100 on a 1080 high screen
            // becomes 980.
            if (active && context.selection.handles.size > 0) {
                // Show the toolbars at the first handle of the selection.
                final Vector3 saved = camera
                        .perspectiveCamera.project(
                            context
                                    .selection.handles.first().position
                                        .cpy()
                    );
                cursor.showAt((int) saved.x,
                              (int) (Gdx.graphics.getHeight() - saved.y)
                );
                indicator.showAt(
                    (int) saved.x, (int) (Gdx.graphics.getHeight() - saved.y)
                );
            }
            // tool.touchUp only runs while active, which keeps a null tool from being called.
            absorb = active && tool.touchUp();
        }
        return absorb;
    }

    @Override
    public final boolean touchDragged(
            final int x, final int y, final int finger) {
        boolean absorb = false;
        if (enabled && !locked) {
            if (finger == 0) {
                // Drag only once the pointer moved beyond the tolerance.
                if (active &&
                        pressPoint.dst(x, y) > TouchInputProcessor.DRAG_TOLERANCE) {
                    if (((SelectionToolbar) cursor).isVisible()) {
                        cursor.dismiss();
                    }
                    if (indicator.isVisible()) {
                        indicator.dismiss();
                    }
                    absorb = tool.touchDragged(x, y, finger);
                }
            } else {
                absorb = active;
            }
        }
        return absorb;
    }

    /** Hides the current tool and toolbars and clears the touch point. */
    public final void cancel() {
        deactivate();
        cursor.dismiss();
        indicator.dismiss();
        // Clearing the press point keeps the next release from being taken as a tap.
        pressPoint.set(-1f, -1f);
        context.history.modeButton.setActive(false);
    }

    /** Shows the first allowed tool and the toolbars on a long-press event. */
    public final void triggerLongPress(final int x, final int y) {
        Gdx.input.vibrate(80);
        final int commonMask;
        // An empty selection allows everything: mask 7 sets bits 1, 2 and 4. Floor-and-wall items
        // never allow rotating or tilting.
        if (model.isNotEmpty()) {
            commonMask = model.commonMask;
        } else {
            commonMask = 7;
        }
        final boolean x1 = (commonMask & 1) == 1;
        final boolean rot = (commonMask & 2) == 2 &&
                model.orientation != Model3D.Orientation.floor_and_wall;
        final boolean tilt = (commonMask & 4) == 4 &&
                model.orientation != Model3D.Orientation.floor_and_wall;
        cursor.setSnap(x1, rot, tilt);
        indicator.setSnap(x1, rot, tilt);
        final int newMode;
        // Priority is moving, then tilting (PAN), then rotating. With no allowed bit, only the
        // vibration and snap flags take effect.
        if (x1) {
            if (model.orientation == Model3D.Orientation.floor_and_wall) {
                newMode = ToolMode.ZOOM;
            } else {
                newMode = ToolMode.SELECT;
            }
        } else if (tilt) {
            newMode = ToolMode.PAN;
        } else if (rot) {
            newMode = ToolMode.ROTATE;
        } else {
            return;
        }
        cursor.setTool(newMode);
        indicator.setTool(newMode);
        // The mode is set before updateCursor, which reads it to pick the indicator to show.
        deactivate();
        setMode(newMode);
        activate();
        updateCursor();
        cursor.showAt(x, y);
        indicator.showAt(x, y);
        context.history.modeButton.setActive(true);
        // Press the newly selected tool.
        tool.touchDown(x, y, 0);
    }

    @Override
    public final boolean mouseMoved(final int x, final int y) {
        return false;
    }

    @Override
    public final boolean scrolled(final float amountX, final float amountY) {
        return false;
    }

    /**
     * Updates the mode and toolbars to what the selection allows.
     *
     * @param x new indicator X
     * @param y new indicator Y
     */
    public final void refreshModeAt(final int x, final int y) {
        // Same mask rules as triggerLongPress, with 7 for an empty selection.
        final int fm;
        if (model.isNotEmpty()) {
            fm = model.commonMask;
        } else {
            fm = 7;
        }
        final boolean freeX = (fm & 1) == 1;
        final boolean freeRot = (fm & 2) == 2 &&
                model.orientation != Model3D.Orientation.floor_and_wall;
        boolean freeTilt = (fm & 4) == 4;
        if (model.orientation == Model3D.Orientation.floor_and_wall) {
            freeTilt = false;
        }
        // Mode 0 means no mode was ever set, so the toolbars are left alone. SELECT and ZOOM are
        // kept even if moving is no longer allowed.
        if (mode != 0) {
            // Fall back to moving when the current mode is no longer allowed.
            switch (mode) {
                case ToolMode.PAN:
                    if (!freeTilt) {
                        switchMode(
                            model.orientation == Model3D.Orientation.floor_and_wall ?
                                ToolMode.ZOOM : ToolMode.SELECT
                        );
                    }
                    break;
                case ToolMode.ROTATE:
                    if (!freeRot) {
                        switchMode(
                            model.orientation == Model3D.Orientation.floor_and_wall ?
                                ToolMode.ZOOM : ToolMode.SELECT
                        );
                    }
                    break;
                default:
                    break;
            }
            cursor.setSnap(freeX, freeRot, freeTilt);
            indicator.setSnap(freeX, freeRot, freeTilt);
            cursor.setTool(mode);
            cursor.showAt(x, y);
            indicator.setTool(mode);
            // The cursor panel is always moved to the given point, the indicator only when hidden.
            if (!indicator.isVisible()) {
                indicator.showAt(x, y);
            }
        }
    }

    /** Shows the indicator of the current tool only. */
    public final void updateCursor() {
        // Each tool's indicator is on only when its mode is current and the tool is shown.
        if (viewer != null) {
            viewer.resetRotation(mode == ToolMode.PAN && active);
        }
        if (panner != null) {
            panner.showIndicator(
                (mode == ToolMode.SELECT || mode == ToolMode.ZOOM) && active
            );
        }
        if (orbiter != null) {
            orbiter.toggleIndicator(mode == ToolMode.ROTATE && active);
        }
    }

    @Override
    public final void selectMove() {
        // The old tool is hidden before the mode changes, so onHide reaches the tool that was
        // shown. refresh may still fall back to another mode before activate.
        deactivate();
        setMode(ToolMode.SELECT);
        refresh();
        indicator.setTool(ToolMode.SELECT);
        if (!indicator.isVisible()) {
            indicator.showAt(Gdx.input.getX(), Gdx.input.getY());
        }
        activate();
    }

    @Override
    public final void selectUp() {
        deactivate();
        // Switches to ROTATE mode, using the translation tool.
        setMode(ToolMode.ROTATE);
        refresh();
        indicator.setTool(ToolMode.ROTATE);
        if (!indicator.isVisible()) {
            indicator.showAt(Gdx.input.getX(), Gdx.input.getY());
        }
        activate();
    }

    @Override
    public final void selectRotate() {
        deactivate();
        // Switches to PAN mode, using the angle tool.
        setMode(ToolMode.PAN);
        refresh();
        indicator.setTool(ToolMode.PAN);
        if (!indicator.isVisible()) {
            indicator.showAt(Gdx.input.getX(), Gdx.input.getY());
        }
        activate();
    }

    @Override
    public final boolean onIncrease(final int step) {
        // The step value is polled as a mouse button index; the result tells whether that button
        // is still held.
        buttonKind = PointerButton.PRIMARY;
        holdRepeat.schedule(buttonKind, mode, step);
        return Gdx.input.isButtonPressed(step);
    }

    @Override
    public final boolean onDecrease(final int step) {
        buttonKind = PointerButton.SECONDARY;
        holdRepeat.schedule(buttonKind, mode, step);
        return Gdx.input.isButtonPressed(step);
    }

    @Override
    public final boolean onDecreaseStep(final int step) {
        buttonKind = PointerButton.TERTIARY;
        holdRepeat.schedule(buttonKind, mode, step);
        return Gdx.input.isButtonPressed(step);
    }

    @Override
    public final boolean onIncreaseStep(final int step) {
        buttonKind = PointerButton.QUATERNARY;
        holdRepeat.schedule(buttonKind, mode, step);
        return Gdx.input.isButtonPressed(step);
    }

    @Override
    public final void dispose() {
        // Fields are cleared so updateCursor and later disposal skip these tools.
        holdRepeat.cancel();
        if (holdRepeat.holdStart != null) {
            holdRepeat.holdStart.cancel();
        }
        if (panner != null) {
            panner.dispose();
            panner.detach();
        }
        if (orbiter != null) {
            orbiter.dispose();
            orbiter.detach();
        }
        if (viewer != null) {
            viewer.dispose();
            viewer.detach();
        }
        panner = null;
        orbiter = null;
        viewer = null;
    }

    /** Update related things after an outside modification. */
    public final void refresh() {
        // Bounds are recomputed before the mode update, and given to the tool afterwards, so a
        // tool picked by a fallback gets them too.
        context.updateCombinedBounds();
        refreshModeAt(Gdx.input.getX(), Gdx.input.getY());
        if (tool != null) {
            tool.updateBounds(context.combinedBounds);
        }
    }

    /** Starts repeating once a button has been held long enough. */
    private final class HoldStartTask extends Timer.Task {
        /** Button pressed at scheduling time to poll release. */
        int button;

        @Override
        public void run() {
            // Repeating starts only if the button is still held, more than 0.5 s passed since the
            // first step, and no repeat is already pending.
            if (Gdx.input.isButtonPressed(button)) {
                final HoldRepeatTask repeat = holdRepeat;
                if (clock.elapsed() > 0.5f &&
                        !repeat.isScheduled()) {
                    // The delay follows the frame time but is at most 1/30 s: at 60 fps about
                    // 0.017 s, at 20 fps 0.033 s.
                    Timer.schedule(
                        repeat,
                        Math.min(Gdx.graphics.getDeltaTime(), 1 / 30f)
                    );
                }
            }
        }
    }

    /** Repeated nudge of the current tool while a button is held. */
    private final class HoldRepeatTask extends Timer.Task {

        /** Whether the next run is the first step. */
        private boolean first;
        /** Kind of nudge. */
        private int kind;
        /** Button to poll. */
        private int button;
        /** Mode at scheduling time. */
        private int mode;
        /** Task started after the first step. */
        private HoldStartTask holdStart;

        /**
         * Schedules a nudge of the given mode's tool.
         *
         * @param nudging kind of nudge
         * @param current current tool mode
         * @param input   button to poll
         */
        public void schedule(
                final int nudging,
                final int current,
                final int input
        ) {
            // If a run is already pending, only its fields change, so that run uses the newest
            // kind, mode and button.
            clock.reset();
            kind = nudging;
            button = input;
            mode = current;
            first = true;
            if (!isScheduled()) {
                Timer.post(this);
            }
        }

        @Override
        public void run() {
            final int dir;
            final Vector2 movement;
            // The mode is the one from scheduling time, so a hold keeps nudging that mode's tool
            // after a mode change. Moves are 5 screen units; PAN and ROTATE ignore the third and
            // fourth kinds.
            switch (mode) {
                case ToolMode.SELECT:
                case ToolMode.ZOOM:
                    switch (kind) {
                        case PointerButton.PRIMARY:
                            dir = -5;
                            movement = new Vector2(0f, dir);
                            panner.moveByScreenDelta(movement, first);
                            break;
                        case PointerButton.SECONDARY:
                            dir = 5;
                            movement = new Vector2(0f, dir);
                            panner.moveByScreenDelta(movement, first);
                            break;
                        case PointerButton.TERTIARY:
                            dir = -5;
                            movement = new Vector2(dir, 0f);
                            panner.moveByScreenDelta(movement, first);
                            break;
                        case PointerButton.QUATERNARY:
                            dir = 5;
                            movement = new Vector2(dir, 0f);
                            panner.moveByScreenDelta(movement, first);
                            break;
                        default:
                            break;
                    }
                    break;
                case ToolMode.PAN:
                    switch (kind) {
                        case PointerButton.PRIMARY:
                            viewer.rotateNext();
                            break;
                        case PointerButton.SECONDARY:
                            viewer.rotatePrevious();
                            break;
                        default:
                            break;
                    }
                    break;
                case ToolMode.ROTATE:
                    switch (kind) {
                        case PointerButton.PRIMARY:
                            orbiter.nudgePositive(first);
                            break;
                        case PointerButton.SECONDARY:
                            orbiter.nudgeNegative(first);
                            break;
                        default:
                            break;
                    }
                    break;
                default:
                    break;
            }
            // The first step waits for the hold delay, later ones follow each frame.
            if (Gdx.input.isButtonPressed(button)) {
                // A release ends the repeat, since nothing schedules another run.
                if (first) {
                    first = false;
                    holdStart = new HoldStartTask();
                    final HoldStartTask start = holdStart;
                    start.button = button;
                    clock.start();
                    if (!start.isScheduled()) {
                        Timer.schedule(start, 0.5f);
                    }
                } else {
                    Timer.schedule(
                        this, Math.min(Gdx.graphics.getDeltaTime(), 1 / 30f)
                    );
                }
            }
        }
    }

    /** Kinds of nudges from the toolbar buttons. */
    public static final class PointerButton {
        /** Moves by (0, -5), rotates to the next angle or nudges positively. */
        public static final int PRIMARY = 1;
        /** Moves by (0, 5), rotates to the previous angle or nudges negatively. */
        public static final int SECONDARY = 2;
        /** Moves by (-5, 0). */
        public static final int TERTIARY = 3;
        /** Moves by (5, 0). */
        public static final int QUATERNARY = 4;
        /** All kinds. */
        private static final int[] VALUES =
                new int[]{PRIMARY, SECONDARY, TERTIARY, QUATERNARY};

        /** @return a copy of all kinds */
        public static int[] values() {
            // A copy, so callers cannot change the shared array.
            return VALUES.clone();
        }

        protected PointerButton() {
        }
    }

    /** Interactive tool modes associated with the toolbar icons. */
    public static final class ToolMode {
        /** Uses the drag tool. */
        public static final int SELECT = 1;
        /** Uses the angle tool. */
        public static final int PAN = 2;
        /** Uses the translation tool. */
        public static final int ROTATE = 3;
        /** Uses the drag tool, for floor-and-wall items. */
        public static final int ZOOM = 4;
        /** Fifth mode, without a tool here. */
        public static final int FLOOR = 5;
        /** All modes. */
        private static final int[] VALUES =
                new int[]{SELECT, PAN, ROTATE, ZOOM, FLOOR};

        /** @return a copy of all modes */
        public static int[] values() {
            // A copy, so callers cannot change the shared array. Mode 0 is not listed and stands
            // for no mode yet.
            return VALUES.clone();
        }

        protected ToolMode() {
        }
    }
}
