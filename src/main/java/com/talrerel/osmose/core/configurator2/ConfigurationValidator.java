/*
 * Decides whether a configuration can be opened in the configurator. The result is VALID as soon
 * as any typed data in its structure has a MODEL or PARAM document, and NO_MODEL_ERROR otherwise,
 * including when there are no typed datas. One shared instance serves as the mapping function in
 * ConfiguratorLauncher.loadWithValidation.
 */
package com.talrerel.osmose.core.configurator2;

import com.talrerel.osmose.core.model.enums.documents.FileType;
import com.talrerel.osmose.core.model.objects.runtime.Configuration;
import com.talrerel.osmose.core.model.objects.server.TypedData;

import io.reactivex.functions.Function;

/**
 * Validates a configuration before opening configurator.
 */
final class ConfigurationValidator implements Function<Configuration, ConfiguratorLauncher.ConfigurationStatus> {
    private static final ConfigurationValidator INSTANCE = new ConfigurationValidator();

    /**
     * No way to create it.
     */
    private ConfigurationValidator() {
    }

    /**
     * Provides a single instance.
     */
    public static Function<Configuration, ConfiguratorLauncher.ConfigurationStatus> getInstance() {
        return INSTANCE;
    }

    @Override
    public ConfiguratorLauncher.ConfigurationStatus apply(final Configuration configuration) {
        // The status starts as the error and is only upgraded by a match.
        ConfiguratorLauncher.ConfigurationStatus status = ConfiguratorLauncher.ConfigurationStatus.NO_MODEL_ERROR;
        // The scan stops at the first match. For example, a structure whose first typed data is a
        // PARAM document is VALID after one step.
        for (TypedData data : configuration.structure().getTypedDatas()) {
            if (data.document().fileType() == FileType.MODEL) {
                status = ConfiguratorLauncher.ConfigurationStatus.VALID;
                break;
            }

            if (data.document().fileType() == FileType.PARAM) {
                status = ConfiguratorLauncher.ConfigurationStatus.VALID;
                break;
            }
        }
        return status;
    }
}
