/*
 * Walks one VisualizationActivity through create, start and resume, saving and restoring state,
 * stop, an intent carrying external state, and destroy. It checks the presenter's fields after
 * each step. A second screen then opens on the same presenter to confirm that the external state,
 * disposed with the first screen, is never loaded.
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
import android.os.Bundle;
import android.os.Looper;

import com.talrerel.osmose.android.activities.VisualizationActivity;
import com.talrerel.osmose.android.activities.cart.ConfiguratorController;
import com.talrerel.osmose.android.ui.screen.ScreenFragment;
import com.talrerel.osmose.core.analytics.ApplicationController;
import com.talrerel.osmose.core.app.config.ConfigLoadOptions;
import com.talrerel.osmose.core.configurator.ConfiguratorModel;
import com.talrerel.osmose.core.configurator.OverlayState;
import com.talrerel.osmose.core.controller.ui.configurator.state.StateKey;
import com.talrerel.osmose.core.model.enums.enums_3d.Mode3d;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The configuration service's lifecycle as the configurator screen drives it: the app's
 * VisualizationActivity and its ConfiguratorController, on the app's own presenter.
 */
@RunWith(RobolectricTestRunner.class)
public class PresenterLifecycleTest {

    @Test
    public void configuratorScreenDrivesThePresenterFromParametersToDispose() throws Exception {
        final ProjectPresenter presenter = (ProjectPresenter) ApplicationController.getConfigurationService();
        final Intent intent = new Intent(RuntimeEnvironment.getApplication(), VisualizationActivity.class)
            .putExtra(StateKey.OPENING_MODE.name(), Mode3d.VIEWER);
        final ActivityController<VisualizationActivity> screen = Robolectric.buildActivity(VisualizationActivity.class, intent).create();
        // Right after create, the loader's app is the presenter itself, and the intent's VIEWER
        // mode is in both projectState and the state map.
        assertSame(presenter, presenter.loader.app);
        assertEquals(Mode3d.VIEWER, presenter.projectState.mode);
        assertEquals(Mode3d.VIEWER, presenter.getState().get(StateKey.OPENING_MODE));

        // Once resumed and idled, the presenter is started, the overlay is displayed and the timer
        // handler holds a timer.
        screen.start().resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(presenter.isStarted());
        assertEquals(OverlayState.OverlayVisibility.DISPLAYED, presenter.overlay.visibility);
        assertNotNull(presenter.timers.handler.timer);

        // Set before saving, so the bundle carries Boolean.TRUE under the UI_POIC_ENABLED name.
        presenter.uiState.poicEnabled = true;
        final Bundle saved = new Bundle();
        screen.saveInstanceState(saved);
        assertEquals(Boolean.TRUE, saved.getSerializable(StateKey.UI_POIC_ENABLED.name()));
        // Stopping clears the started flag, the timer and the overlay's listeners.
        screen.pause().stop();
        assertFalse(presenter.isStarted());
        assertNull(presenter.timers.handler.timer);
        assertNull(presenter.overlay.listeners);

        // Cleared before the restore, so true afterwards can only come from the bundle.
        presenter.uiState.poicEnabled = false;
        screen.start().restoreInstanceState(saved);
        assertTrue(presenter.uiState.poicEnabled);

        final ConfiguratorController controller = (ConfiguratorController) screen.get().getController(ScreenFragment.ScreenType.VISUALIZATION);
        final ConfigLoadOptions external = new ConfigLoadOptions();
        // The very options instance sent in the intent is stored under STATE_TO_LOAD.
        controller.handleIntent(new Intent().putExtra(StateKey.STATE_TO_LOAD.name(), external));
        assertSame(external, presenter.getState().get(StateKey.STATE_TO_LOAD));

        // Disposed before its delay ends, the external state never loads into the next screen.
        screen.pause().stop().destroy();
        // Destroy detaches the loader's app and leaves no active dialog states.
        assertNull(presenter.loader.app);
        assertTrue(presenter.dialogs.activeStates.isEmpty());
        final ActivityController<VisualizationActivity> next = Robolectric.buildActivity(VisualizationActivity.class, intent).setup();
        // Sleeping 600 ms and then idling gives any external-state load still scheduled the chance
        // to run. The model staying ABSENT shows that none did.
        Thread.sleep(600);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(ConfiguratorModel.ModelState.ABSENT, presenter.loader.state);
        next.pause().stop().destroy();
    }
}
