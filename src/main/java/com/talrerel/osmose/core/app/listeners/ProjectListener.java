package com.talrerel.osmose.core.app.listeners;

import com.talrerel.osmose.core.model.objects.runtime.Project;

/**
 * Told when the configurator's project or its 3D scene changes, and when the configurator opens
 * and closes. Each listener overrides the events it follows.
 */
public interface ProjectListener {

    default void onProjectUpdated(Project project) {
    }

    default void onModelsLoaded() {
    }

    default void onActiveConfigurationChanged() {
    }

    default void onSceneReady() {
    }

    default void onClose() {
    }

    default void onOpen() {
    }

    default void onProjectLoaded(Project project) {
    }
}
