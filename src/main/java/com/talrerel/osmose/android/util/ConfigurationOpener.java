/*
 * Loads a configuration by id through ConfiguratorHelper and chooses how to open it. A parametric
 * configuration that lacks its parameters goes to the catalog screen, and the opened listener gets
 * false. Any other configuration is handed to a load step supplied by the caller.
 * openConfiguration supplies a clean configurator load whose completion callback reports true.
 * openConfigurationFurniture opens the furniture's project instead, passing parametric information
 * only when the configuration has it.
 */
package com.talrerel.osmose.android.util;

import android.app.Activity;

import com.google.common.base.Optional;
import com.talrerel.osmose.android.activities.BaseActivity;
import com.talrerel.osmose.android.activities.CatalogActivity;
import com.talrerel.osmose.android.navigation.NavigationState;
import com.talrerel.osmose.core.configurator2.ConfiguratorHelper;
import com.talrerel.osmose.core.configurator2.ConfiguratorLauncher;
import com.talrerel.osmose.core.configurator2.SubscriptionRegistry;
import com.talrerel.osmose.core.app.config.ConfigLoadOptions;
import com.talrerel.osmose.core.model.objects.runtime.Configuration;
import com.talrerel.osmose.core.model.objects.server.Catalog;
import com.talrerel.osmose.core.services.CatalogServices;
import com.talrerel.osmose.core.e.function.ActionCallback;
import com.talrerel.osmose.core.e.function.Transform;

import io.reactivex.functions.Consumer;

public final class ConfigurationOpener {
    public static void openConfiguration(final Activity activity, final SubscriptionRegistry registry, long configurationId, final Transform<Boolean> openedListener, final Consumer<Throwable> errorCallback) {
        // The VISUALIZE action only matters on the catalog path. The load step starts a
        // CLEAN_LOAD_CONFIG launch and passes a present completion action, and failures go to
        // errorCallback.
        openConfigurationWith(activity, registry, configurationId, openedListener, errorCallback, NavigationState.ConfigurationAction.VISUALIZE, configuration -> ConfiguratorLauncher.loadConfiguration(registry, configuration, ConfigLoadOptions.ConfigLoadMode.CLEAN_LOAD_CONFIG, Optional.of((ActionCallback) () -> {
            // openedListener may be null, and then nothing is reported.
            if (openedListener != null) {
                openedListener.apply(true);
            }
        }), errorCallback));
    }
    
    public static void openConfigurationFurniture(final SubscriptionRegistry registry, final BaseActivity activity, final Configuration configuration) {
        // Optional.absent() is passed when the configuration has no parametric information, so
        // ProjectOpener receives it only when it exists.
        ProjectOpener.open(registry, activity, activity, configuration.furniture().id(),
                configuration.hasParametricInformation() ? Optional.of(configuration.parametricInformation()) : Optional.absent());
    }
    
    public static void openConfigurationWith(final Activity activity, final SubscriptionRegistry registry, long configurationId, final Transform<Boolean> openedListener, final Consumer<Throwable> errorCallback, final NavigationState.ConfigurationAction action, final Transform<Configuration> onLoadListener) {
        // Load failures reach errorCallback directly and never pass through openedListener.
        ConfiguratorHelper.loadConfigurations(configurationId, Optional.absent(), registry, configuration -> {
        	
            // A parametric configuration without its parameters is opened through the catalog
            if (configuration.isParametric() && !configuration.hasParametricInformation()) {
                final Catalog catalog = configuration.furniture().catalog();
                // The navigation state holds the catalog, its company looked up through the
                // CatalogServices singleton, the configuration and the requested action.
                CatalogActivity.start(activity, NavigationState.forConfiguration(catalog, CatalogServices.getInstance().findCompany(catalog), configuration, action));
                if (openedListener != null) {
                    // false tells the caller that the configuration was not opened directly but
                    // was sent to the catalog screen.
                    openedListener.apply(false);
                }
            } else {
            	// This branch does not call openedListener here; reporting is left to
            	// onLoadListener, as openConfiguration does in its completion callback.
            	onLoadListener.apply(configuration);
            }
        }, errorCallback);
    }
}
