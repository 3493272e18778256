/*
 * Folds configuration statuses pairwise for Observable.reduce. An error status is kept once
 * reached, and a VALID one takes the next status, so the first non-VALID status in order wins.
 */
package com.talrerel.osmose.core.configurator2;

import io.reactivex.functions.BiFunction;

/**
 * Merges configuration statuses, keeping the first error.
 */
final class ValidityReducer implements BiFunction<ConfiguratorLauncher.ConfigurationStatus, ConfiguratorLauncher.ConfigurationStatus, ConfiguratorLauncher.ConfigurationStatus> {
    private static final ValidityReducer INSTANCE = new ValidityReducer();

    /**
     * No way to create it.
     */
    private ValidityReducer() {
    }

    /**
     * Provides a single instance.
     */
    public static BiFunction<ConfiguratorLauncher.ConfigurationStatus, ConfiguratorLauncher.ConfigurationStatus, ConfiguratorLauncher.ConfigurationStatus> getInstance() {
        return INSTANCE;
    }

    @Override
    public ConfiguratorLauncher.ConfigurationStatus apply(
            final ConfiguratorLauncher.ConfigurationStatus status,
            final ConfiguratorLauncher.ConfigurationStatus o2
    ) {
        final ConfiguratorLauncher.ConfigurationStatus result;
        // For example, VALID then NO_MODEL_ERROR gives NO_MODEL_ERROR, and a later VALID keeps
        // NO_MODEL_ERROR.
        if (status == ConfiguratorLauncher.ConfigurationStatus.VALID) {
            if (o2 != ConfiguratorLauncher.ConfigurationStatus.VALID) {
                result = o2;
            } else {
                result = ConfiguratorLauncher.ConfigurationStatus.VALID;
            }
        } else {
            // An accumulated error is kept whatever the next status is.
            result = status;
        }
        return result;
    }
}
