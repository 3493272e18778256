/*
 * Static helpers for opening the configurator: choosing the 3D mode to open in, loading a
 * configuration by id through a tracked subscription, and reading a file into a string.
 */
package com.talrerel.osmose.core.configurator2;

import com.google.common.base.Optional;
import com.google.common.io.Files;
import com.talrerel.osmose.core.analytics.ApplicationController;
import com.talrerel.osmose.core.app.config.ConfigLoadOptions;
import com.talrerel.osmose.core.services.CatalogServices;
import com.talrerel.osmose.core.model.enums.enums_3d.Mode3d;
import com.talrerel.osmose.core.model.objects.runtime.Configuration;
import com.talrerel.osmose.core.model.objects.runtime.ParametricInformation;
import com.talrerel.osmose.core.cache.CacheContext;
import com.talrerel.osmose.core.persistence.ConfigurationLoader;

import io.reactivex.BackpressureStrategy;
import io.reactivex.Flowable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;

/**
 * Utility methods for configurator.
 */
public final class ConfiguratorHelper {
    /**
     * Resolves opening 3D mode.
     */
    public static Mode3d resolveMode3d(final ConfigLoadOptions options) {
        // Retrieving defaults if need
        Mode3d mode3d = ApplicationController.getSettings().defaultMode3d();
        // A SERVER_DEFAULT setting falls back to VIEWER, and then to the catalog or company mode
        // of the configuration being loaded. The options' current configuration is preferred;
        // otherwise the project's room configuration is used.
        if (mode3d == Mode3d.SERVER_DEFAULT) {
            mode3d = Mode3d.VIEWER;
            Optional<Configuration> currentlyLoading = options.currentConfiguration();
            if (!currentlyLoading.isPresent()) {
                currentlyLoading = options.project.roomConfiguration(true);
            }
            // Configurations without furniture, or no configuration at all, keep VIEWER.
            if (currentlyLoading.isPresent() && currentlyLoading.get().furniture() != null) {
                // Getting default mode for the catalog
                if (currentlyLoading.get().isRoom()) {
                    mode3d = Mode3d.VIEWER;
                } else {
                    // The catalog's mode can itself be USE_COMPANY_VALUE, and that is resolved
                    // just below.
                    mode3d = currentlyLoading.get().furniture().catalog().getVisualizationMode();
                }
                // Getting default mode for user's company
                if (mode3d == Mode3d.USE_COMPANY_VALUE) {
                    // safeFromValue turns the company's stored value into a Mode3d.
                    mode3d = Mode3d.safeFromValue(CatalogServices.getInstance()
                            .companyOf(currentlyLoading.get().furniture())
                            .visualizationMode());
                }
            }
        }

        /*If there is an override for this configuration, use it*/
        if (options.forcedMode3d.isPresent()) {
            // A forced mode overrides any default, including settings that are not SERVER_DEFAULT.
            mode3d = options.forcedMode3d.get();
        }

        /*If the environment type need a specific mode, we always use this mode.*/
        if (options.project.environment().type().required3dMode().isPresent()) {
            // The environment's required mode is applied last, so it wins even over a forced mode.
            // For example, forced VIEWER with a required mode gives the required mode.
            mode3d = options.project.environment().type().required3dMode().get();
        }
        return mode3d;
    }

    /**
     * Loads the configuration with the given id.
     */
    public static void loadConfigurations(
            final long id,
            final Optional<ParametricInformation> license,
            final SubscriptionRegistry subscriptions,
            final Consumer<Configuration> onNext,
            final Consumer<Throwable> onEnd
    ) {
        // The loader emits on the computation scheduler. cache() lets the emitted configurations
        // be replayed to later subscribers, and results reach the callbacks on the main scheduler.
        // The subscription is registered under the "Configuration" key.
        final ConfigurationLoader factory = CacheContext.instance().configurations();
        subscriptions.track(
                "Configuration",
                Flowable.<Configuration>create(emitter -> ConfigurationLoader.emitConfiguration(factory, id, license, emitter), BackpressureStrategy.BUFFER)
                        .subscribeOn(Schedulers.computation())
                        .cache()
                        .observeOn(ApplicationController.getSettings().mainScheduler())
                        .subscribe(onNext, onEnd)
        );
    }

    /**
     * Reads a whole file with the default charset.
     */
    public static String readFile(final File file, final File ignored) throws IOException {
        // Guava reads the whole file with the platform's default charset.
        return Files.toString(file, Charset.defaultCharset());
    }
}
