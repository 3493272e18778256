package com.talrerel.osmose.android.activities.cart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.google.common.base.Optional;
import com.talrerel.osmose.android.carrion.R;
import com.talrerel.osmose.core.app.config.ConfigLoadOptions;
import com.talrerel.osmose.core.app.listeners.ActionSource;
import com.talrerel.osmose.core.app.toolbox.ProjectPresenter;
import com.talrerel.osmose.core.configurator.ConfiguratorModel;
import com.talrerel.osmose.core.configurator2.ConfiguratorHelper;
import com.talrerel.osmose.core.configurator2.ConfiguratorLauncher;
import com.talrerel.osmose.core.configurator2.SubscriptionRegistry;
import com.talrerel.osmose.visualization.gdxengine.command2.CommandFactory;
import com.talrerel.osmose.visualization.gdxengine.furniture.Furniture2;
import com.talrerel.osmose.visualization.gdxengine.furniture.scene.ContextStore;
import com.talrerel.osmose.visualization.gdxengine.layout.SceneEngine;
import com.talrerel.osmose.visualization.gdxengine.toolbar.SelectionToolbar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

/** Touches on the configurator's 3D view, over two sofas opened from the synced catalog. */
@RunWith(RobolectricTestRunner.class)
public class EngineTouchTest extends OpenedConfigurator {

    private ProjectPresenter presenter;

    /** Opens the sofa as the datasheet does, then adds a second one; returns the first sofa in the scene. */
    private Furniture2 openTwo() throws Exception {
        presenter = openSofa();
        final SubscriptionRegistry subscriptions = new SubscriptionRegistry();
        ConfiguratorHelper.loadConfigurations(100L, Optional.absent(), subscriptions,
            found -> ConfiguratorLauncher.loadConfiguration(subscriptions, found,
                ConfigLoadOptions.ConfigLoadMode.ADD_CONFIGURATIONS, Optional.absent(), error -> { throw new AssertionError(error); }),
            error -> { throw new AssertionError(error); });
        await(() -> presenter.loader.state == ConfiguratorModel.ModelState.DISPLAYED
            && presenter.getProjectState().current.project.basicConfigurations().size() == 2
            && onEngine(() -> engine().scene.items.size == 2));
        return onEngine(() -> engine().scene.items.get(0));
    }

    private static SceneEngine engine() {
        return CommandFactory.instance.context;
    }

    /** Runs the call on the engine's loop. */
    private static <T> T onEngine(final Callable<T> call) {
        final AtomicReference<T> result = new AtomicReference<>();
        final CountDownLatch done = new CountDownLatch(1);
        Gdx.app.postRunnable(() -> {
            try {
                result.set(call.call());
            } catch (final Exception e) {
                throw new AssertionError(e);
            } finally {
                done.countDown();
            }
        });
        try {
            assertTrue(done.await(30, TimeUnit.SECONDS));
        } catch (final InterruptedException e) {
            throw new AssertionError(e);
        }
        return result.get();
    }

    /** Where the top of the furniture's back left part shows on the screen (no other furniture hides it). */
    private static float[] onScreen(final Furniture2 item) {
        return onScreen(item, -800);
    }

    private static float[] onScreen(final Furniture2 item, final float x) {
        return onEngine(() -> {
            final Vector3 point = ContextStore.getInstance().camera.perspectiveCamera
                .project(item.getBounds().getCenter(new Vector3()).add(x, 400, -400));
            return new float[] {point.x, ContextStore.getInstance().camera.perspectiveCamera.viewportHeight - point.y};
        });
    }

    private static Vector3 camera() {
        return onEngine(() -> ContextStore.getInstance().camera.perspectiveCamera.position.cpy());
    }

    /** Pointers (x, y pairs) touching the 3D view with the action (the first pointer's for one pointer). */
    private void touch(final int action, final float... xy) {
        final int count = xy.length / 2;
        final MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
        final MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        activity.getSupportFragmentManager().findFragmentById(R.id.activity_container).getView()
            .dispatchTouchEvent(MotionEvent.obtain(0, 0, action, count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
    }

    private void tap(final float x, final float y) {
        touch(MotionEvent.ACTION_DOWN, x, y);
        touch(MotionEvent.ACTION_UP, x, y);
    }

    private void drag(final float x, final float y, final float toX, final float toY) {
        touch(MotionEvent.ACTION_DOWN, x, y);
        for (int step = 1; step <= 4; step++) {
            touch(MotionEvent.ACTION_MOVE, x + (toX - x) * step / 4, y + (toY - y) * step / 4);
        }
        touch(MotionEvent.ACTION_UP, toX, toY);
    }

    /** Taps the sofa: it is selected with its toolbar, and the presenter's selection is its configuration. */
    private float[] select(final Furniture2 sofa) throws Exception {
        final float[] at = onScreen(sofa);
        tap(at[0], at[1]);
        await(() -> onEngine(() -> engine().scene.selection.handles.contains(sofa, true)
            && ((SelectionToolbar) engine().touchController.cursor).isVisible()));
        await(() -> presenter.getProjectState().current.selection.equals(Collections.singletonList(sofa.getFurnitureId())));
        return at;
    }

    @Test
    public void aTapSelectsAFurnitureAndATapOnEmptySpaceDeselects() throws Exception {
        final Furniture2 sofa = openTwo();
        select(sofa);
        assertEquals(2, (int) onEngine(() -> engine().scene.getAllItems().size));
        tap(3, 3);
        await(() -> onEngine(() -> engine().scene.selection.handles.size == 0 && !engine().touchController.active));
        assertEquals(2, (int) onEngine(() -> engine().scene.items.size));
    }

    @Test
    public void aDragMovesTheSelectedFurniture() throws Exception {
        final Furniture2 sofa = openTwo();
        select(sofa);
        // Away from the toolbars, shown where the tap was.
        final float[] at = onScreen(sofa, 600);
        final Vector3 before = onEngine(() -> sofa.getPosition().cpy());
        drag(at[0], at[1], at[0] + 60, at[1] - 40);
        await(() -> onEngine(() -> engine().scene.selection.handles.contains(sofa, true)
            && !sofa.getPosition().epsilonEquals(before, 1f)));
        // The presenter keeps the configuration where the user left it.
        await(() -> Math.abs(presenter.getProjectState().current.configuration(sofa.getFurnitureId()).get()
            .transformations().position.x - onEngine(() -> sofa.getPosition().x)) < 1);
    }

    /** Taps the toolbar's button where it shows, once it has stopped moving. */
    private void press(final Callable<Actor> button) throws Exception {
        await(() -> onEngine(() -> !engine().toolStage.getRoot().hasActions() && !button.call().hasActions()
            && !button.call().getParent().hasActions()));
        final Vector2 at = onEngine(() -> engine().toolStage.stageToScreenCoordinates(button.call()
            .localToStageCoordinates(new Vector2(button.call().getWidth() / 2, button.call().getHeight() / 2))));
        tap(at.x, at.y);
    }

    /** The selection toolbar's tool button, then the nudge toolbar's increase button (its first). */
    private void nudge(final String tool) throws Exception {
        press(() -> ((SelectionToolbar) engine().touchController.cursor).findActor(tool));
        press(() -> {
            for (final Actor child : engine().touchController.indicator.getChildren()) {
                if (child instanceof com.badlogic.gdx.scenes.scene2d.ui.Button) {
                    return child;
                }
            }
            return null;
        });
    }

    /** The move tool's increase nudge shifts the selected furniture. */
    @Test
    public void theMoveToolsNudgeShiftsTheSelectedFurniture() throws Exception {
        final Furniture2 sofa = openTwo();
        select(sofa);
        final Vector3 start = onEngine(() -> sofa.getPosition().cpy());
        nudge("move");
        await(() -> onEngine(() -> !sofa.getPosition().epsilonEquals(start, 1f)));
    }

    /** The rotate tool's increase nudge turns the selected furniture. */
    @Test
    public void theRotateToolsNudgeTurnsTheSelectedFurniture() throws Exception {
        final Furniture2 sofa = openTwo();
        select(sofa);
        final float angle = onEngine(() -> sofa.rotation.getAngleAround(Vector3.Y));
        nudge("rotate");
        await(() -> Math.abs(onEngine(() -> sofa.rotation.getAngleAround(Vector3.Y)) - angle) > 0.5f);
    }

    @Test
    public void dragsOrbitAndPinchesZoomTheCameraWhichResets() throws Exception {
        openTwo();
        final Vector3 home = camera();
        drag(3, 3, 83, 3);
        await(() -> !camera().epsilonEquals(home, 1f));
        final Vector3 orbited = camera();
        // Two fingers moving apart: the camera comes closer.
        touch(MotionEvent.ACTION_DOWN, 100, 450);
        touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100, 450, 200, 450);
        touch(MotionEvent.ACTION_MOVE, 60, 450, 240, 450);
        touch(MotionEvent.ACTION_MOVE, 20, 450, 280, 450);
        touch(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 20, 450, 280, 450);
        touch(MotionEvent.ACTION_UP, 20, 450);
        await(() -> camera().len() < orbited.len() - 1);
        // The RESET control (its action) flies the camera home.
        presenter.onAction(ActionSource.ActionType.RESET);
        await(() -> camera().epsilonEquals(home, 1f));
        assertNotEquals(home, orbited);
    }

    /** The clickable view of the chrome's control, once the right-hand controls show it. */
    private android.view.View control(final com.talrerel.osmose.android.activities.partchooser.VisualizationControls.ControlButton button)
            throws Exception {
        final com.talrerel.osmose.android.util.views.layouts.TalrerelButtonLayout right =
            activity.findViewById(R.id.fragment_visualization_right_controls);
        await(() -> right.buttonsByType.containsKey(button));
        android.view.View view = com.talrerel.osmose.android.util.views.layouts.TalrerelButtonLayout.ButtonHolder
            .getButtonView(right.buttonsByType.get(button));
        while (!view.hasOnClickListeners()) {
            view = ((android.view.ViewGroup) view).getChildAt(0);
        }
        return view;
    }

    /** The chrome's remove control takes out the selected furniture; the other stays. */
    @Test
    public void theChromesRemoveTakesOutTheSelectedFurniture() throws Exception {
        final Furniture2 sofa = openTwo();
        final Furniture2 other = onEngine(() -> engine().scene.items.get(1));
        select(sofa);
        control(com.talrerel.osmose.android.activities.partchooser.VisualizationControls.ControlButton.REMOVE_FURNITURE).performClick();
        await(() -> presenter.getProjectState().current.project.basicConfigurations().size() == 1
            && onEngine(() -> engine().scene.items.size == 1));
        assertEquals(other.getFurnitureId(), presenter.getProjectState().current.project.basicConfigurations().get(0).instanceId());
        assertEquals(other, onEngine(() -> engine().scene.items.get(0)));
    }

    /** The info control (POII) with nothing selected turns the points of information on and measures the whole scene. */
    @Test
    public void theInfoControlTurnsOnAndMeasuresTheWholeScene() throws Exception {
        openTwo();
        presenter.onAction(ActionSource.ActionType.POII);
        await(() -> onEngine(() -> Boolean.TRUE.equals(engine().cameraFlags.renderFlag.getValue())
            && engine().scene.constraints.bounds != null
            && engine().scene.constraints.bounds.contains(engine().scene.getBoundingBox())));
        presenter.onAction(ActionSource.ActionType.POII);
        await(() -> onEngine(() -> Boolean.FALSE.equals(engine().cameraFlags.renderFlag.getValue())));
    }

    /** With the points of interest on, a tap on the sofa's anchor point (its frame's anchor document) opens its shades chooser. */
    @Test
    public void aTapOnAPointOfInterestOpensItsChooser() throws Exception {
        final Furniture2 sofa = openTwo();
        presenter.onAction(ActionSource.ActionType.POII);
        final float[] at = onEngine(() -> {
            for (final Object node : sofa.children) {
                if (node instanceof com.talrerel.osmose.visualization.gdxengine.furniture.AnchorPoi) {
                    // Its marker, a 10 mm box, is about a pixel wide from the start camera: its nearest pixel.
                    final Vector3 point = ContextStore.getInstance().camera.perspectiveCamera.project(
                        ((com.talrerel.osmose.visualization.gdxengine.furniture.AnchorPoi) node).getShape().getCenter(new Vector3()));
                    return new float[] {Math.round(point.x),
                        Math.round(ContextStore.getInstance().camera.perspectiveCamera.viewportHeight - point.y)};
                }
            }
            return null;
        });
        tap(at[0], at[1]);
        await(() -> activity.getSupportFragmentManager().findFragmentByTag("PartChooserFragmentTag") != null);
        // Back closes it, as the user leaves it.
        activity.onBackPressed();
        await(() -> activity.getSupportFragmentManager().findFragmentByTag("PartChooserFragmentTag") == null);
    }
}
