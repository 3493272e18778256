package com.talrerel.osmose.core.app.listeners;

import com.talrerel.osmose.core.model.objects.runtime.Project;

/**
 * Told when the configurator's project or its 3D scene changes.
 */
public interface ProjectListener {

    void onProjectUpdated(Project project);

    void onModelsLoaded();

    void onActiveConfigurationChanged();

    void onSceneReady();
}
