package com.talrerel.osmose.android.activities.cart;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.google.common.base.Optional;
import com.talrerel.osmose.android.activities.HomeActivity;
import com.talrerel.osmose.android.activities.SplashScreenActivity;
import com.talrerel.osmose.android.activities.VisualizationActivity;
import com.talrerel.osmose.android.services.CacheService;
import com.talrerel.osmose.core.analytics.ApplicationController;
import com.talrerel.osmose.core.app.config.ConfigLoadOptions;
import com.talrerel.osmose.core.app.toolbox.ProjectPresenter;
import com.talrerel.osmose.core.configurator.ConfiguratorModel;
import com.talrerel.osmose.core.configurator2.ConfiguratorHelper;
import com.talrerel.osmose.core.configurator2.ConfiguratorLauncher;
import com.talrerel.osmose.core.configurator2.SubscriptionRegistry;
import com.talrerel.osmose.visualization.gdxengine.scene.SceneLoader;
import com.talrerel.stubs.apiserver.ApiServer;

import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

/**
 * The configurator opened on the sofa of the stand-in's synced catalog, as the datasheet's
 * visualize button opens it, with a photo of its project.
 */
public abstract class OpenedConfigurator {

    protected ApiServer server;
    protected ActivityController<VisualizationActivity> configurator;
    protected VisualizationActivity activity;

    @After
    public void stop() {
        if (server != null) {
            server.stop();
        }
        if (configurator != null) {
            configurator.pause().stop().destroy();
        }
    }

    protected static void await(final BooleanSupplier condition) throws InterruptedException {
        final long end = System.currentTimeMillis() + 60_000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(condition.getAsBoolean());
    }

    protected static Intent started(final String action, final String className) {
        for (Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity(); next != null;
                next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) {
            if (action != null ? action.equals(next.getAction())
                    : next.getComponent() != null && className.equals(next.getComponent().getClassName())) {
                return next;
            }
        }
        return null;
    }

    /** Syncs the stand-in's catalog and opens the sofa in the configurator; the project gets a photo. */
    protected ProjectPresenter openSofa() throws Exception {
        File root = new File("").getAbsoluteFile();
        while (!new File(root, "stubs/api-server").isDirectory()) {
            root = root.getParentFile();
        }
        server = new ApiServer(new File(root, "stubs/api-server"), 8766);
        server.start();
        final Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, CacheService.class),
            Robolectric.buildService(CacheService.class).create().get().onBind(new Intent()));
        Robolectric.buildActivity(SplashScreenActivity.class).setup();
        final Intent[] next = new Intent[1];
        await(() -> (next[0] = next[0] != null ? next[0] : started(null, HomeActivity.class.getName())) != null);
        // The catalogs an earlier test read stay in the process's cache: this sync's are read again, as a new app's.
        com.talrerel.osmose.core.cache.CacheContext.catalogs().reset();
        final SubscriptionRegistry subscriptions = new SubscriptionRegistry();
        ConfiguratorHelper.loadConfigurations(100L, Optional.absent(), subscriptions,
            sofa -> ConfiguratorLauncher.loadConfiguration(subscriptions, sofa,
                ConfigLoadOptions.ConfigLoadMode.CLEAN_LOAD_CONFIG, Optional.absent(), error -> { throw new AssertionError(error); }),
            error -> { throw new AssertionError(error); });
        next[0] = null;
        await(() -> (next[0] = next[0] != null ? next[0] : started(null, VisualizationActivity.class.getName())) != null);
        configurator = Robolectric.buildActivity(VisualizationActivity.class, next[0]).setup();
        activity = configurator.get();
        await(SceneLoader::isReady);
        final ProjectPresenter presenter = (ProjectPresenter) ApplicationController.getConfigurationService();
        await(() -> presenter.loader.state == ConfiguratorModel.ModelState.DISPLAYED
            && presenter.getProjectState().current.project.basicConfigurations().size() == 1);
        final File photo = new File(app.getFilesDir(), "project.jpg");
        Files.write(photo.toPath(), new byte[] {1});
        presenter.getProjectState().current.project.setPhoto(Optional.of(photo.getAbsolutePath()));
        return presenter;
    }

    /** The view of the layout that takes its clicks (a control's button view wraps it). */
    protected static View clickable(final View view) {
        View found = view.hasOnClickListeners() ? view : null;
        for (int i = 0; found == null && view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            found = clickable(((ViewGroup) view).getChildAt(i));
        }
        return found;
    }
}
