package com.talrerel.osmose.android.activities.cart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;

import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.google.common.base.Optional;
import com.talrerel.osmose.android.carrion.R;
import com.talrerel.osmose.core.app.config.ConfigLoadOptions;
import com.talrerel.osmose.core.app.toolbox.ProjectPresenter;
import com.talrerel.osmose.core.configurator.ConfiguratorModel;
import com.talrerel.osmose.core.configurator2.ConfiguratorHelper;
import com.talrerel.osmose.core.configurator2.ConfiguratorLauncher;
import com.talrerel.osmose.core.configurator2.SubscriptionRegistry;
import com.talrerel.osmose.visualization.gdxengine.furniture.Furniture2;
import com.talrerel.osmose.visualization.gdxengine.furniture.scene.ContextStore;
import com.talrerel.osmose.visualization.gdxengine.toolbar.SelectionToolbar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;
import java.util.concurrent.Callable;

/** Touches on the configurator's 3D view, over two sofas opened from the synced catalog. */
@RunWith(RobolectricTestRunner.class)
public class EngineTouchTest extends OpenedConfigurator {

    private ProjectPresenter presenter;

    /** Opens the sofa as the datasheet does, then adds a second one; returns the first sofa in the scene. */
    private Furniture2 openTwo() throws Exception {
        return openTwo(100L);
    }

    /** Opens the furniture (Sofa Oslo as the datasheet does, another from its datasheet), then adds a second one. */
    private Furniture2 openTwo(final long furnitureId) throws Exception {
        presenter = furnitureId == 100L ? openSofa() : openFromDatasheet(furnitureId);
        final SubscriptionRegistry subscriptions = new SubscriptionRegistry();
        ConfiguratorHelper.loadConfigurations(furnitureId, Optional.absent(), subscriptions,
            found -> ConfiguratorLauncher.loadConfiguration(subscriptions, found,
                ConfigLoadOptions.ConfigLoadMode.ADD_CONFIGURATIONS, Optional.absent(), error -> { throw new AssertionError(error); }),
            error -> { throw new AssertionError(error); });
        await(() -> presenter.loader.state == ConfiguratorModel.ModelState.DISPLAYED
            && presenter.getProjectState().current.project.basicConfigurations().size() == 2
            && onEngine(() -> engine().scene.items.size == 2));
        return onEngine(() -> engine().scene.items.get(0));
    }

    /** Where the top of the furniture's back left part shows on the screen (no other furniture hides it). */
    private static float[] onScreen(final Furniture2 item) throws InterruptedException {
        return onScreen(item, -800);
    }

    private static Vector3 camera() {
        return onEngine(() -> ContextStore.getInstance().camera.perspectiveCamera.position.cpy());
    }

    /** Taps the sofa: it is selected with its toolbar, and the presenter's selection is its configuration. */
    private float[] select(final Furniture2 sofa) throws Exception {
        final float[] at = onScreen(sofa);
        tap(at[0], at[1]);
        await(() -> onEngine(() -> engine().scene.selection.handles.contains(sofa, true)
            && ((SelectionToolbar) engine().touchController.cursor).isVisible()));
        // Shown: it takes touches and has faded in.
        await(() -> onEngine(() -> {
            final SelectionToolbar toolbar = (SelectionToolbar) engine().touchController.cursor;
            return !toolbar.hasActions() && toolbar.getTouchable() == com.badlogic.gdx.scenes.scene2d.Touchable.enabled
                && toolbar.getColor().a == 1;
        }));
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

    /** Taps the toolbar's button where it shows, within the 3D view, once it has stopped moving. */
    private void press(final Callable<Actor> button) throws Exception {
        await(() -> onEngine(() -> !engine().toolStage.getRoot().hasActions() && !button.call().hasActions()
            && !button.call().getParent().hasActions()));
        final Vector2 at = onEngine(() -> engine().toolStage.stageToScreenCoordinates(button.call()
            .localToStageCoordinates(new Vector2(button.call().getWidth() / 2, button.call().getHeight() / 2))));
        final android.view.View view = activity.getSupportFragmentManager().findFragmentById(R.id.activity_container).getView();
        assertTrue(at + " in " + view.getWidth() + "x" + view.getHeight(),
            at.x >= 0 && at.x < view.getWidth() && at.y >= 0 && at.y < view.getHeight());
        tap(at.x, at.y);
    }

    /** The nudge toolbar's increase button (its first) or decrease button (its last). */
    private static Actor nudgeButton(final boolean increase) {
        Actor found = null;
        for (final Actor child : engine().touchController.indicator.getChildren()) {
            if (child instanceof com.badlogic.gdx.scenes.scene2d.ui.Button && (found == null || !increase)) {
                found = child;
            }
        }
        return found;
    }

    /** The selection toolbar's tool, then its increase and decrease nudges: the second undoes the first's way; returns the first's change. */
    private Vector3 nudgeEachWay(final String tool, final Callable<Vector3> measure) throws Exception {
        press(() -> ((SelectionToolbar) engine().touchController.cursor).findActor(tool));
        final Vector3 start = onEngine(measure);
        press(() -> nudgeButton(true));
        await(() -> !onEngine(measure).epsilonEquals(start, 0.01f));
        final Vector3 increased = onEngine(measure);
        press(() -> nudgeButton(false));
        await(() -> onEngine(measure).sub(increased).dot(increased.cpy().sub(start)) < 0);
        return increased.sub(start);
    }

    /** The toolbar shows within the 3D view; its move, up and rotate tools nudge the selected furniture each way. */
    @Test
    public void theToolbarsNudgesMoveRaiseAndTurnTheSelectionEachWay() throws Exception {
        final Furniture2 sofa = openTwo();
        select(sofa);
        nudgeEachWay("move", () -> sofa.getPosition().cpy());
        assertTrue(nudgeEachWay("up", () -> sofa.getPosition().cpy()).y > 0);
        nudgeEachWay("rotate", () -> Vector3.Z.cpy().mul(sofa.rotation));
    }

    /**
     * One sofa tapped, then the other: the second takes the selection and its tools (a drag on it moves it, its tools
     * nudge it). The info control locks the touch on it; a tap on empty space, then the info control again, release it,
     * and a drag orbits the camera.
     */
    @Test
    public void aSecondFurnitureTappedTakesTheToolsUntilATapOnEmptySpace() throws Exception {
        final Furniture2 sofa = openTwo();
        final Furniture2 other = onEngine(() -> engine().scene.items.get(1));
        select(sofa);
        select(other);
        final float[] at = onScreen(other, 600);
        final Vector3 before = onEngine(() -> other.getPosition().cpy());
        // Away from the first sofa, which stands in front of it.
        drag(at[0], at[1], at[0] - 60, at[1] + 40);
        await(() -> !onEngine(() -> other.getPosition().cpy()).epsilonEquals(before, 1f));
        assertTrue(nudgeEachWay("up", () -> other.getPosition().cpy()).y > 0);
        control(com.talrerel.osmose.android.activities.partchooser.VisualizationControls.ControlButton.POII).performClick();
        await(() -> onEngine(() -> engine().touchController.locked));
        tap(3, 3);
        control(com.talrerel.osmose.android.activities.partchooser.VisualizationControls.ControlButton.POII).performClick();
        await(() -> onEngine(() -> engine().scene.selection.handles.size == 0 && !engine().touchController.locked));
        final Vector3 home = camera();
        drag(3, 3, 83, 3);
        await(() -> !camera().epsilonEquals(home, 1f));
    }

    /**
     * The info control turned on and off with nothing selected, then over each sofa's selection in turn: after a tap on
     * empty space, the sofa tapped again shows its toolbar, and its move and rotate nudges act.
     */
    @Test
    public void afterTheInfoControlOverASelectionAFurnitureTappedAgainHasItsTools() throws Exception {
        final Furniture2 sofa = openTwo();
        final Furniture2 other = onEngine(() -> engine().scene.items.get(1));
        final android.view.View info = control(com.talrerel.osmose.android.activities.partchooser.VisualizationControls.ControlButton.POII);
        info.performClick();
        info.performClick();
        await(() -> onEngine(() -> Boolean.FALSE.equals(engine().cameraFlags.renderFlag.getValue())));
        infoOverEachSelectionThenTappedAgain(info, false, sofa, other);
    }

    /**
     * Sofa Vega's frame has a point of interest (its seat, which the catalog's "Seat" names). With the info control on,
     * each sofa's anchor point opens its chooser, where a shade shows; then, over each sofa's selection, the info
     * control shows its point, and after it is turned off and a tap on empty space, the sofa tapped again has its tools.
     */
    @Test
    public void afterTheInfoControlOverAFurnitureShowingItsPointsItHasItsToolsWhenTappedAgain() throws Exception {
        final Furniture2 first = openTwo(105L);
        final Furniture2 second = onEngine(() -> engine().scene.items.get(1));
        final android.view.View info = control(com.talrerel.osmose.android.activities.partchooser.VisualizationControls.ControlButton.POII);
        info.performClick();
        chooseTheOtherShade(second);
        chooseTheOtherShade(first);
        info.performClick();
        await(() -> onEngine(() -> Boolean.FALSE.equals(engine().cameraFlags.renderFlag.getValue())));
        infoOverEachSelectionThenTappedAgain(info, true, first, second);
    }

    /**
     * For each furniture: selected, its nudges act; the info control on (its points shown, where it has them), then off;
     * a tap on empty space deselects it; tapped again, it shows its toolbar, and its move and rotate nudges act.
     */
    private void infoOverEachSelectionThenTappedAgain(final android.view.View info, final boolean points,
                                                      final Furniture2... pair) throws Exception {
        for (final Furniture2 furniture : pair) {
            select(furniture);
            nudgeEachWay("move", () -> furniture.getPosition().cpy());
            nudgeEachWay("up", () -> furniture.getPosition().cpy());
            nudgeEachWay("rotate", () -> Vector3.Z.cpy().mul(furniture.rotation));
            info.performClick();
            await(() -> onEngine(() -> engine().touchController.locked));
            assertEquals(points, (boolean) onEngine(() -> furniture.getFrontLayer().size > 0));
            if (points) {
                await(() -> onEngine(() -> furniture.frontLayerVisible && furniture.getFrontLayer().first().offset >= 0.5f));
            }
            info.performClick();
            // Unlocked, and the points faded out.
            await(() -> onEngine(() -> !engine().touchController.locked && !furniture.frontLayerVisible));
            tap(3, 3);
            await(() -> onEngine(() -> engine().scene.selection.handles.size == 0));
            select(furniture);
            nudgeEachWay("move", () -> furniture.getPosition().cpy());
            nudgeEachWay("rotate", () -> Vector3.Z.cpy().mul(furniture.rotation));
        }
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
        // The RESET control flies the camera home.
        control(com.talrerel.osmose.android.activities.partchooser.VisualizationControls.ControlButton.RESET).performClick();
        await(() -> camera().epsilonEquals(home, 1f));
        assertNotEquals(home, orbited);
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

    /** A tap that selects while the "+" panel is open closes the panel; the engine, the presenter and the chrome keep the selection. */
    @Test
    public void aTapThatSelectsWhileAPanelIsOpenKeepsTheSelection() throws Exception {
        final Furniture2 sofa = openTwo();
        control(com.talrerel.osmose.android.activities.partchooser.VisualizationControls.ControlButton.ADD_FURNITURE).performClick();
        await(() -> presenter.getToolbox().getMode() == com.talrerel.osmose.core.app.toolbox.Toolbox.ToolboxMode.CATALOG);
        select(sofa);
        await(() -> presenter.getToolbox().getMode() == com.talrerel.osmose.core.app.toolbox.Toolbox.ToolboxMode.NO_TOOLBOX);
        control(com.talrerel.osmose.android.activities.partchooser.VisualizationControls.ControlButton.REMOVE_FURNITURE);
        onEngine(() -> null);
        onEngine(() -> null);
        assertTrue(onEngine(() -> engine().scene.selection.handles.contains(sofa, true) && engine().touchController.active));
        assertEquals(Collections.singletonList(sofa.getFurnitureId()), presenter.getProjectState().current.selection);
    }

    /** The info control (POII) with nothing selected turns the points of information on and measures the whole scene. */
    @Test
    public void theInfoControlTurnsOnAndMeasuresTheWholeScene() throws Exception {
        openTwo();
        control(com.talrerel.osmose.android.activities.partchooser.VisualizationControls.ControlButton.POII).performClick();
        await(() -> onEngine(() -> Boolean.TRUE.equals(engine().cameraFlags.renderFlag.getValue())
            && engine().scene.constraints.bounds != null
            && engine().scene.constraints.bounds.contains(engine().scene.getBoundingBox())));
        control(com.talrerel.osmose.android.activities.partchooser.VisualizationControls.ControlButton.POII).performClick();
        await(() -> onEngine(() -> Boolean.FALSE.equals(engine().cameraFlags.renderFlag.getValue())));
    }

    /**
     * With the points of interest on, a tap on the sofa's anchor point (its frame's anchor document) opens its chooser,
     * where its cover's other shade, tapped, shows: the loader ends and the bar's price follows; Back twice closes it.
     */
    private void chooseTheOtherShade(final Furniture2 sofa) throws Exception {
        tapAnchorPoint(sofa);
        await(() -> shown("Cover") != null);
        tap(shown("Cover"));
        final com.talrerel.osmose.core.model.objects.runtime.Configuration frame =
            presenter.getProjectState().current.configuration(sofa.getFurnitureId()).get();
        final long other = frame.themeInstance().itemIdOnTarget(210).or(-1L) == 301 ? 300 : 301;
        await(() -> shown(other == 301 ? "Blue" : "Grey") != null);
        tap(shown(other == 301 ? "Blue" : "Grey"));
        await(() -> frame.themeInstance().itemIdOnTarget(210).or(-1L) == other
            && presenter.loader.state == ConfiguratorModel.ModelState.DISPLAYED);
        await(() -> presenter.getProjectState().current.project.getTotalPriceAsStringWithMoneySymbol().equals(barPrice()));
        activity.onBackPressed();
        activity.onBackPressed();
        await(() -> activity.getSupportFragmentManager().findFragmentByTag("PartChooserFragmentTag") == null);
    }

    /**
     * The second sofa's point, then the first's, then the second's again: each chooser lists its cover's shades and the
     * one chosen shows; "+" still works after.
     */
    @Test
    public void eachPointOfInterestTappedInTurnOpensItsChooserWhereAShadeShows() throws Exception {
        final Furniture2 first = openTwo();
        final Furniture2 second = onEngine(() -> engine().scene.items.get(1));
        control(com.talrerel.osmose.android.activities.partchooser.VisualizationControls.ControlButton.POII).performClick();
        chooseTheOtherShade(second);
        chooseTheOtherShade(first);
        chooseTheOtherShade(second);
        control(com.talrerel.osmose.android.activities.partchooser.VisualizationControls.ControlButton.ADD_FURNITURE).performClick();
        await(() -> shown("Sofas") != null);
    }
}
