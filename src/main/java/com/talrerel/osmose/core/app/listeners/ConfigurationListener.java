package com.talrerel.osmose.core.app.listeners;

import com.talrerel.osmose.core.model.objects.runtime.Project;

/**
 * Told when the project shown in the configurator, its configurations or its edition change.
 * Each listener overrides the events it follows.
 */
public interface ConfigurationListener {

    default void onProjectModified(boolean updateMarkers) {
    }

    default void onConfigurationChanged(boolean changed) {
    }

    default void onProjectChanged(Project project) {
    }

    default void onFurnitureChanged() {
    }

    default void onEditionChanged(boolean isDialog) {
    }
}
