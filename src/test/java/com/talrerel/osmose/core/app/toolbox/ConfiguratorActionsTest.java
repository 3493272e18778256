/*
 * Opens the configurator activity in VIEWER mode and registers a dynamic proxy that stands in for
 * the screens listening to the presenter. It then waits until the scene is loaded, no busy dialog
 * is left and the opening-state subscriptions are disposed. Each test drives the presenter taken
 * from ApplicationController through onAction, setMode or its state objects (uiState, overlay,
 * dialogs, timers). It then checks the resulting mode or view state and the listener calls
 * recorded in heard. The blocking flag is what every boolean listener query answers, so flipping
 * it changes whether the presenter may close what the screen shows.
 */
package com.talrerel.osmose.core.app.toolbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.FragmentManager;

import com.google.common.base.Optional;

import com.talrerel.osmose.android.activities.VisualizationActivity;
import com.talrerel.osmose.android.activities.partchooser.PartChooserScreen;
import com.talrerel.osmose.ar.core.tracking.ArState;
import com.talrerel.osmose.core.analytics.ApplicationController;
import com.talrerel.osmose.core.app.config.ConfigLoadOptions;
import com.talrerel.osmose.core.app.listeners.ActionSource;
import com.talrerel.osmose.core.app.listeners.ActionSource.ActionType;
import com.talrerel.osmose.core.app.listeners.ViewListener;
import com.talrerel.osmose.core.configurator.ConfiguratorModel;
import com.talrerel.osmose.core.configurator.OverlayState;
import com.talrerel.osmose.core.configurator.ScreenshotStateTracker.BusyReason;
import com.talrerel.osmose.core.configurator.ViewStateController;
import com.talrerel.osmose.core.configurator2.SubscriptionRegistry;
import com.talrerel.osmose.core.controller.ui.configurator.state.StateKey;
import com.talrerel.osmose.core.model.enums.enums_3d.Mode3d;
import com.talrerel.osmose.core.model.enums.project.EnvironmentType;
import com.talrerel.osmose.core.model.objects.runtime.environments.captures.UserCapture;
import com.talrerel.osmose.core.model.objects.runtime.environments.captures.WhitePageCapture;
import com.talrerel.osmose.visualization.gdxengine.EngineTestBase;

import io.reactivex.disposables.Disposable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import javax.imageio.ImageIO;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * The user's actions on the configurator screen (the app's VisualizationActivity with the engine
 * running), as its toolbox buttons send them to the presenter.
 */
@RunWith(RobolectricTestRunner.class)
public class ConfiguratorActionsTest extends EngineTestBase {
    private ActivityController<VisualizationActivity> screen;
    /**
     * Cast from the configuration service so the tests can read its state holders (loader,
     * uiState, dialogs, timers, projectState) directly.
     */
    private ProjectPresenter presenter;
    /** What the screens listening to the presenter are told, by method name. */
    private final List<String> heard = new ArrayList<>();
    /** Whether a screen listening shows something that must not be closed (isBlocking). */
    private boolean blocking;

    /** The configurator screen runs its own engine (its controller adds it): none is started beside it. */
    @Override
    public void startEngine() {
    }

    /**
     * Empty, like startEngine: this test starts no engine of its own.
     */
    @Override
    public void stopEngine() {
    }

    @Before
    public void openConfigurator() throws Exception {
        // setup() takes the activity through create, start and resume. OPENING_MODE is keyed by
        // the enum constant's name, with VIEWER as its value.
        screen = Robolectric.buildActivity(VisualizationActivity.class, new Intent(RuntimeEnvironment.getApplication(),
            VisualizationActivity.class).putExtra(StateKey.OPENING_MODE.name(), Mode3d.VIEWER)).setup();
        // Read only after setup, once the activity's controller has been created.
        presenter = (ProjectPresenter) ApplicationController.getConfigurationService();
        // One proxy implements both ViewListener and ActionSource, so every callback of either
        // interface lands in the handler below.
        presenter.registerListener(Proxy.newProxyInstance(getClass().getClassLoader(),
            new Class<?>[] {ViewListener.class, ActionSource.class}, (proxy, method, args) -> {
                // Object methods are answered first, so they never reach heard. equals is
                // identity, hashCode is the identity hash and toString is "screen", which lets the
                // presenter store and compare the listener.
                if (method.getDeclaringClass() == Object.class) {
                    return method.getName().equals("equals") ? proxy == args[0] : method.getName().equals("hashCode")
                        ? System.identityHashCode(proxy) : "screen";
                }
                // Boolean queries such as isBlocking return the current flag and are not recorded.
                if (method.getReturnType() == boolean.class) {
                    return blocking;
                }
                // Records the method name followed by its arguments, e.g. "onAction[PHOTO]". A
                // call without arguments records the bare name, e.g. "onCatalogEnter".
                heard.add(method.getName() + (args == null ? "" : Arrays.toString(args)));
                return null;
            }));
        // The screen's engine reports its scene loaded once it runs.
        await("scene not loaded in 10 s", () -> presenter.loader.state3d == ConfiguratorModel.State3d.LOADED
            && !presenter.dialogs.isBusy() && openingStateApplied());
    }

    /**
     * Checks the condition before doing any work, so a condition that already holds returns at
     * once. The deadline is fixed at 10000 ms after the call.
     */
    private static void await(final String timedOut, final Callable<Boolean> condition) throws Exception {
        final long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            // The deadline is asserted before each idle, so a condition that never holds fails
            // with the given message instead of looping forever.
            assertTrue(timedOut, System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /** Whether the state the intent opened with is applied: the presenter does it 300 ms after its start. */
    @SuppressWarnings("unchecked")
    private boolean openingStateApplied() throws ReflectiveOperationException {
        // Reads SubscriptionRegistry's private disposables map, which goes from a key to the
        // disposables registered under it.
        final Field tracked = SubscriptionRegistry.class.getDeclaredField("disposables");
        tracked.setAccessible(true);
        // Keys are matched by their toString. allMatch on an empty stream is true, so a missing
        // key counts as applied. Example: a key holding two disposables, one still live, gives
        // false, and the wait continues.
        return ((Map<Object, List<Disposable>>) tracked.get(presenter.subscriptions)).entrySet().stream()
            .filter(each -> each.getKey().toString().equals("LOADING_FROM_EXTERNAL_STATE"))
            .flatMap(each -> each.getValue().stream()).allMatch(Disposable::isDisposed);
    }

    @After
    public void closeConfigurator() {
        screen.pause().stop().destroy();
    }

    @Test
    public void toolboxButtonsOpenAndCloseTheirPanels() {
        // The first ADD_FURNITURE opens the catalog and the second closes it, which heard records
        // as onCatalogEnter then onCatalogExit.
        presenter.onAction(ActionType.ADD_FURNITURE);
        assertEquals(Toolbox.ToolboxMode.CATALOG, presenter.uiState.mode);
        presenter.onAction(ActionType.ADD_FURNITURE);
        // Opening the screenshot tools while settings are open closes settings first:
        // onSettingsExit comes before onScreenshotatorEnter.
        presenter.onAction(ActionType.SETTINGS);
        presenter.onAction(ActionType.SCREENSHOTATOR_TOOLS_OPENING);
        assertEquals(Toolbox.ToolboxMode.SCREENSHOTATOR_TOOLS, presenter.uiState.mode);
        // While the listener reports blocking, an empty click leaves the tools open. Once it
        // stops, the same click closes them to NO_TOOLBOX.
        blocking = true;
        presenter.onAction(ActionType.EMPTY_CLICK);
        assertEquals(Toolbox.ToolboxMode.SCREENSHOTATOR_TOOLS, presenter.uiState.mode);
        blocking = false;
        presenter.onAction(ActionType.EMPTY_CLICK);
        assertEquals(Toolbox.ToolboxMode.NO_TOOLBOX, presenter.uiState.mode);
        // The list must match exactly and in order, so no other void listener callback may have
        // fired during these actions.
        assertEquals(Arrays.asList("onCatalogEnter", "onCatalogExit", "onSettingsEnter", "onSettingsExit",
            "onScreenshotatorEnter", "onScreenshotatorExit"), heard);

        // POIC and POII exclude each other: turning POII on turns POIC off.
        presenter.onAction(ActionType.POIC);
        assertTrue(presenter.uiState.poicEnabled);
        presenter.onAction(ActionType.POII);
        assertTrue(presenter.uiState.poiiEnabled);
        assertFalse(presenter.uiState.poicEnabled);
        presenter.onAction(ActionType.PROJECT_TOP_MULTISELECTION);
        assertTrue(presenter.uiState.transparent);
    }

    /** Sends the action as the screen does, on the main thread, which then shows what it asks. */
    private void press(final ActionType action) {
        presenter.onAction(action);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void modeButtonsSwitchBetweenViewerAndCaptureTools() {
        // Idling after setMode lets the mode change's main-thread work finish before the actions
        // are sent.
        presenter.setMode(Mode3d.FREEZE);
        shadowOf(Looper.getMainLooper()).idle();
        // VERTICALITY_BEGIN, sent from FREEZE, enters VERTICALITY, and SWITCH_3D returns to
        // VIEWER. undo() then returns false: these switches leave nothing to undo.
        press(ActionType.VERTICALITY_BEGIN);
        assertEquals(Mode3d.VERTICALITY, presenter.projectState.mode);
        press(ActionType.SWITCH_3D);
        assertEquals(Mode3d.VIEWER, presenter.projectState.mode);
        assertFalse(presenter.undo());

        // Cleared so only the next three actions count. Of REMOVE_FURNITURE, WEB and PHOTO, only
        // PHOTO reaches the listeners, as onAction[PHOTO].
        heard.clear();
        press(ActionType.REMOVE_FURNITURE);
        press(ActionType.WEB);
        press(ActionType.PHOTO);
        assertEquals(Arrays.asList("onAction[PHOTO]"), heard);
    }

    @Test
    public void overlayBusyDialogsAndThe360IdleTimerFollowTheScreen() {
        // Forcing comes before showing, which gives FORCE_DISPLAYED. Unforcing drops it to
        // DISPLAYED without another show, and after hide() an unforced show gives plain DISPLAYED.
        presenter.uiState.setOverlayForced(true);
        presenter.uiState.showOverlay();
        assertEquals(OverlayState.OverlayVisibility.FORCE_DISPLAYED, presenter.overlay.visibility);
        presenter.uiState.setOverlayForced(false);
        assertEquals(OverlayState.OverlayVisibility.DISPLAYED, presenter.overlay.visibility);
        presenter.overlay.hide();
        presenter.uiState.showOverlay();
        assertEquals(OverlayState.OverlayVisibility.DISPLAYED, presenter.overlay.visibility);

        // Nested requests show one dialog; its release hides it, whatever the count.
        final FragmentManager dialogs = screen.get().getSupportFragmentManager();
        // Two requests raise the PROCESSING count to 2 but add only one dialog under its tag, and
        // no LOADING dialog.
        presenter.dialogs.startProcessing();
        presenter.dialogs.startProcessing();
        // Idling commits the fragment transactions posted to the main thread before the dialogs
        // are looked up by tag.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Integer.valueOf(2), presenter.dialogs.stateCounts.get(BusyReason.PROCESSING));
        assertNotNull(dialogs.findFragmentByTag(PartChooserScreen.dialogTag(BusyReason.PROCESSING)));
        assertNull(dialogs.findFragmentByTag(PartChooserScreen.dialogTag(BusyReason.LOADING)));
        // One release clears PROCESSING even though its count was 2, so isBusy() turns false and
        // the dialog goes.
        presenter.uiState.releaseState(BusyReason.PROCESSING);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(presenter.dialogs.isBusy());
        assertNull(dialogs.findFragmentByTag(PartChooserScreen.dialogTag(BusyReason.PROCESSING)));

        // The 360 view goes back to idle when its timer fires, or at once when reset.
        presenter.timers.setViewState(ViewStateController.ViewState.VIEW_360_OPENED);
        // Opening the 360 view schedules exactly one task. Running it directly stands in for the
        // timer firing.
        assertEquals(1, presenter.timers.handler.pendingTasks.size());
        presenter.timers.handler.pendingTasks.values().iterator().next().run();
        assertEquals(ViewStateController.ViewState.IDLE, presenter.projectState.viewState);
        presenter.timers.setViewState(ViewStateController.ViewState.VIEW_360_OPENED);
        // Resetting returns to IDLE at once and leaves no pending task behind.
        presenter.uiState.reset360View();
        assertEquals(ViewStateController.ViewState.IDLE, presenter.projectState.viewState);
        assertTrue(presenter.timers.handler.pendingTasks.isEmpty());
        // An AR_FOLLOWING tracking state shows as the AR_STABILIZED view state.
        presenter.onArStateChanged(ArState.AR_FOLLOWING);
        assertEquals(ViewStateController.ViewState.AR_STABILIZED, presenter.projectState.viewState);
    }

    @Test
    public void maskDrawingAndWhitePageEditingStartFromTheirFrozenCapture() throws Exception {
        presenter.setMode(Mode3d.FREEZE);
        shadowOf(Looper.getMainLooper()).idle();
        final UserCapture capture = new UserCapture();
        // The frozen capture has no original photo yet.
        presenter.projectState.current.project.environment().userCaptures().set(capture);
        // Without a photo the mask editor does not open: the mode stays FREEZE and a toast reports
        // it.
        press(ActionType.DRAWING_BEGIN);
        assertEquals(Mode3d.FREEZE, presenter.projectState.mode);
        assertEquals("Capture photo is null", ShadowToast.getTextOfLatestToast());

        // A 4x4 RGB PNG in a temporary file gives the capture a photo that can be read.
        final File photo = File.createTempFile("capture", ".png");
        ImageIO.write(new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), "png", photo);
        capture.setOriginalPhoto(Optional.of(photo.getPath()));
        press(ActionType.DRAWING_BEGIN);
        // With the photo, drawing opens MASK_EDITOR, and undo() returns true because there is a
        // step to undo.
        assertEquals(Mode3d.MASK_EDITOR, presenter.projectState.mode);
        assertTrue(presenter.undo());
        // The engine hands the mask over and it is saved: the saving ends.
        await("mask not saved in 10 s", () -> !presenter.dialogs.isBusy());

        // The white page editor opens from its frozen capture, on a draft linked to it.
        presenter.setMode(Mode3d.FREEZE_WHITE_PAGE);
        shadowOf(Looper.getMainLooper()).idle();
        // The white page capture reuses the same temporary photo.
        final WhitePageCapture page = new WhitePageCapture(-1, Optional.absent());
        page.setOriginalPhoto(Optional.of(photo.getPath()));
        presenter.projectState.current.project.environment().whitePageCaptures().set(page);
        // The draft's load is read as requested: once the editor's scene is loaded it is applied.
        presenter.onAction(ActionType.WHITEPAGE_BEGIN);
        // Sent with onAction alone, unlike press, so the main looper is not idled before the
        // checks.
        assertEquals(Mode3d.WHITEPAGE_EDITOR, presenter.projectState.mode);
        final ConfigLoadOptions draft = presenter.projectState.pending;
        // The pending options update the capture on a WHITEPAGE_DRAFT environment, and its linked
        // capture is the very page set above.
        assertEquals(ConfigLoadOptions.ConfigLoadMode.UPDATE_CAPTURE, draft.loadMode);
        assertEquals(EnvironmentType.WHITEPAGE_DRAFT, draft.project.environment().type());
        assertSame(page, draft.project.environment().whitePageDraft().linkedCapture().get());
    }
}
