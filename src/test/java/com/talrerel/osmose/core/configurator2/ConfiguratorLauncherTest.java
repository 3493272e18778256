/*
 * Tests two parts of the configurator launch path. ConfiguratorLauncher.load opens
 * VisualizationActivity from the home screen when no configurator is open, and hands the options
 * straight to the open configurator's project state otherwise. RetryTransformer is tested as a
 * retryWhen handler. Its delays are driven by a TestScheduler installed as the computation
 * scheduler, and @After resets the RxJava plugins so that scheduler does not reach other tests.
 */
package com.talrerel.osmose.core.configurator2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;

import com.talrerel.osmose.android.activities.HomeActivity;
import com.talrerel.osmose.android.activities.VisualizationActivity;
import com.talrerel.osmose.core.analytics.ApplicationController;
import com.talrerel.osmose.core.app.config.ConfigLoadOptions;
import com.talrerel.osmose.core.model.ModelFixture;
import com.talrerel.osmose.core.model.exceptions.BadVersionException;
import com.talrerel.osmose.core.model.objects.runtime.Configuration;

import io.reactivex.Flowable;
import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.TestScheduler;
import io.reactivex.subscribers.TestSubscriber;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class ConfiguratorLauncherTest {

    @After
    public void resetSchedulers() {
        RxJavaPlugins.reset();
    }

    /**
     * Options holding one fixture configuration for the given furniture id in the given load mode;
     * the launcher test tells its two loads apart by id 7 and id 8.
     */
    private static ConfigLoadOptions optionsFor(final long furnitureId, final ConfigLoadOptions.ConfigLoadMode mode) {
        final Configuration configuration = ModelFixture.configuration(ModelFixture.furniture(ModelFixture.catalog(), furnitureId, "SOFA", "10"));
        final ConfigLoadOptions options = new ConfigLoadOptions();
        options.project.addConfiguration(configuration);
        options.loadMode = mode;
        return options;
    }

    /**
     * With no configurator open, a load opens it with the options and the mode they resolve to, and
     * it opens in that mode; once open, a load goes straight to its presenter.
     */
    @Test
    public void aLoadOpensTheConfiguratorThenGoesToIt() {
        final ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class).setup();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        final ConfigLoadOptions options = optionsFor(7, ConfigLoadOptions.ConfigLoadMode.CLEAN_LOAD_CONFIG);
        ConfiguratorLauncher.load(options);

        // From the home screen the load starts VisualizationActivity. The intent carries the
        // options as STATE_TO_LOAD and the mode ConfiguratorHelper resolves from them as
        // OPENING_MODE.
        final Intent opened = shadowOf(home.get()).getNextStartedActivity();
        assertEquals(VisualizationActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(options, opened.getSerializableExtra("STATE_TO_LOAD"));
        assertEquals(ConfiguratorHelper.resolveMode3d(options), opened.getSerializableExtra("OPENING_MODE"));

        // Sets up the configurator from that same intent; the project state's mode must equal the
        // intent's OPENING_MODE.
        final ActivityController<VisualizationActivity> configurator = Robolectric.buildActivity(VisualizationActivity.class, opened).setup();
        assertEquals(opened.getSerializableExtra("OPENING_MODE"),
                ApplicationController.getConfigurationService().getProjectState().mode);
        final ConfigLoadOptions added = optionsFor(8, ConfigLoadOptions.ConfigLoadMode.ADD_CONFIGURATIONS);
        ConfiguratorLauncher.load(added);
        // With the configurator open, no activity is started; the options become the project
        // state's pending options, still in ADD_CONFIGURATIONS mode and holding furniture 8.
        assertNull(shadowOf(configurator.get()).getNextStartedActivity());
        final ConfigLoadOptions pending = ApplicationController.getConfigurationService().getProjectState().pending;
        assertEquals(ConfigLoadOptions.ConfigLoadMode.ADD_CONFIGURATIONS, pending.loadMode);
        assertEquals(8, pending.project.allConfigurations().iterator().next().furniture().id());
        configurator.pause().stop().destroy();
    }

    /**
     * A network failure is retried twice, 3 s apart, with one budget for everything the
     * transformer guards; a version refused by the server fails at once, an interrupted read is
     * dropped without an error.
     */
    @Test
    public void retriesNetworkFailuresTwiceAndNotTheOthers() {
        final TestScheduler time = new TestScheduler();
        // The retry delays run on this TestScheduler, so time moves only when advanceTimeBy is
        // called.
        RxJavaPlugins.setComputationSchedulerHandler(scheduler -> time);
        final RetryTransformer retries = new RetryTransformer("test");
        final AtomicInteger attempts = new AtomicInteger();
        // defer runs again on each retry: attempts 1 and 2 fail with IOException, and attempt 3
        // emits "file". At 3000 and 6000 ms the two retries fire, so nothing has arrived at 5999
        // ms, and "file" arrives at 6000 ms.
        final TestSubscriber<String> download = Flowable.defer(() -> attempts.incrementAndGet() < 3
                ? Flowable.<String>error(new IOException("down")) : Flowable.just("file"))
                .retryWhen(retries).test();
        time.advanceTimeBy(5999, TimeUnit.MILLISECONDS);
        download.assertNoValues();
        time.advanceTimeBy(1, TimeUnit.MILLISECONDS);
        download.assertValue("file");

        // The same transformer's two retries are already spent, so this IOException ends the
        // stream at once with no further wait.
        Flowable.error(new IOException("down again")).retryWhen(retries).test().assertError(IOException.class);
        // The BadVersionException wrapped in a RuntimeException comes out as the error itself,
        // with no retry and no delay.
        Flowable.error(new RuntimeException(new BadVersionException("app too old")))
                .retryWhen(new RetryTransformer("version")).test().assertError(BadVersionException.class);
        // An InterruptedIOException neither errors nor completes the stream.
        Flowable.error(new InterruptedIOException()).retryWhen(new RetryTransformer("read")).test().assertNoErrors().assertNotComplete();
        // The clock ends at the 6000 ms of the first stream, which shows that none of the later
        // failures waited for a retry.
        assertTrue(time.now(TimeUnit.MILLISECONDS) == 6000);
    }
}
