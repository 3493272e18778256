package com.talrerel.osmose.core.app.services.product;

import com.talrerel.osmose.core.app.config.ConfigLoadOptions;
import com.talrerel.osmose.core.capture.persistence.CaptureManager;
import com.talrerel.osmose.core.model.objects.runtime.Configuration;
import com.talrerel.osmose.core.model.objects.runtime.Project;
import com.talrerel.osmose.core.model.objects.runtime.environments.captures.BaseCapture;

import io.reactivex.functions.Consumer;

import java.util.Collection;

/**
 * Saves what the configurator makes: projects, their captures, and captures applied to the shown
 * project.
 */
public interface ProductService {

    /**
     * Puts the capture into the project of the given options, saves the project and hands the
     * saved project on.
     */
    void save(ConfigLoadOptions options, BaseCapture capture, Consumer<Project> onSaved);

    default void applyCapture(final ConfigLoadOptions options, final BaseCapture capture,
                              final Consumer<Project> onSaved) {
        save(options, capture, onSaved);
    }

    /**
     * Saves the project's changes; a new project's id is handed to onProjectId.
     */
    void saveProject(Project project, Collection<Configuration> addedConfigurations,
                     Collection<Configuration> updatedConfigurations,
                     Collection<Configuration> removedConfigurations,
                     Consumer<Long> onProjectId, Consumer<Throwable> onError);

    /**
     * Saves the given parts of the capture.
     */
    void saveCapture(BaseCapture capture, CaptureManager.CapturePart[] parts, Consumer<Throwable> onError);
}
