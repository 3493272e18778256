package com.talrerel.osmose.core.app.toolbox;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.talrerel.osmose.android.activities.VisualizationActivity;
import com.talrerel.osmose.core.analytics.ApplicationController;
import com.talrerel.osmose.core.configurator.ConfiguratorModel;
import com.talrerel.osmose.visualization.gdxengine.EngineTestBase;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.concurrent.Callable;

/**
 * The configurator as the app opens it: the engine running (EngineTestBase), the configurator
 * activity whose controller drives the presenter's lifecycle, and the scene loaded, which the
 * engine's host reports through onSceneLoaded.
 */
public abstract class ConfiguratorTestBase extends EngineTestBase {
    protected ActivityController<VisualizationActivity> configurator;
    protected ProjectPresenter presenter;

    @Before
    public void openConfigurator() throws Exception {
        configurator = Robolectric.buildActivity(VisualizationActivity.class).setup();
        presenter = (ProjectPresenter) ApplicationController.getConfigurationService();
        presenter.onSceneLoaded(true);
        idleUntil(() -> presenter.loader.state3d == ConfiguratorModel.State3d.LOADED);
    }

    @After
    public void closeConfigurator() {
        configurator.pause().stop().destroy();
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds (up to 10 s). */
    protected static void idleUntil(final Callable<Boolean> condition) throws Exception {
        final long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            assertTrue("condition not met in 10 s", System.currentTimeMillis() < end);
            idle();
            Thread.sleep(10);
        }
    }
}
