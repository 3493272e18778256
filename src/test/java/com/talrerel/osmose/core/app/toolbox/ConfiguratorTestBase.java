package com.talrerel.osmose.core.app.toolbox;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.Fragment;

import com.badlogic.gdx.Gdx;
import com.talrerel.osmose.android.activities.VisualizationActivity;
import com.talrerel.osmose.core.analytics.ApplicationController;
import com.talrerel.osmose.core.configurator.ConfiguratorModel;
import com.talrerel.osmose.visualization.gdxengine.EngineTestBase;
import com.talrerel.osmose.visualization.gdxengine.core.EngineFragment;

import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.TestScheduler;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;

/**
 * The configurator as the app opens it: its activity, whose controller drives the presenter's
 * lifecycle, the engine running (the screen's own, else one as EngineTestBase starts it), and the
 * scene loaded, which the engine's host reports through onSceneLoaded.
 */
public abstract class ConfiguratorTestBase extends EngineTestBase {
    protected ActivityController<VisualizationActivity> configurator;
    protected ProjectPresenter presenter;

    /** The presenter's background work, run by idle() once the main thread's work is done. */
    protected static final TestScheduler computation = new TestScheduler();

    /** Whether the test runs the engine itself, where the configurator's screen hosts none. */
    private boolean ownEngine;

    /** The engine starts once the configurator's screen shows whether it hosts one. */
    @Override
    public void startEngine() {
    }

    @Override
    public void stopEngine() {
        if (ownEngine) {
            super.stopEngine();
        }
    }

    @Before
    public void openConfigurator() throws Exception {
        RxJavaPlugins.setComputationSchedulerHandler(scheduler -> computation);
        configurator = Robolectric.buildActivity(VisualizationActivity.class).setup();
        presenter = (ProjectPresenter) ApplicationController.getConfigurationService();
        configurator.get().getSupportFragmentManager().executePendingTransactions();
        ownEngine = true;
        for (final Fragment hosted : configurator.get().getSupportFragmentManager().getFragments()) {
            ownEngine &= !(hosted instanceof EngineFragment);
        }
        if (ownEngine) {
            // the engine as the screen's chrome runs it, and the scene it reports loaded
            super.startEngine();
            presenter.onSceneLoaded(true);
        }
        idleUntil(() -> presenter.loader.state3d == ConfiguratorModel.State3d.LOADED);
    }

    @After
    public void closeConfigurator() {
        configurator.pause().stop().destroy();
        presenter.subscriptions.disposeAll();
        RxJavaPlugins.reset();
    }

    /** Runs the main thread's work, then the background work it started, until neither has any left. */
    protected static void idle() {
        do {
            shadowOf(Looper.getMainLooper()).idle();
            computation.triggerActions();
        } while (!shadowOf(Looper.getMainLooper()).isIdle());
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

    /** A step run on the main thread while the engine's loop waits, so the step's engine commands run here. */
    protected interface Step {
        void run() throws Exception;
    }

    protected static void holdingTheEngine(final Step step) throws Exception {
        final CountDownLatch held = new CountDownLatch(1);
        final CountDownLatch released = new CountDownLatch(1);
        Gdx.app.postRunnable(() -> {
            held.countDown();
            try {
                released.await();
            } catch (final InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        held.await();
        try {
            step.run();
        } finally {
            released.countDown();
        }
    }
}
