/*
 * Contract of the configurator session as its host drives it. It combines the Lifecycle calls and
 * user actions from ActionSource with loading of options, projects and configurations, engine
 * callbacks (scene, AR state, frames, accessories) and getters for its collaborators. The
 * ProjectState returned by getProjectState is the store that the default loadingTracker wraps.
 */
package com.talrerel.osmose.core.app.services.toolbox;

import com.talrerel.osmose.ar.core.tracking.ArState;
import com.talrerel.osmose.core.app.config.ConfigLoadOptions;
import com.talrerel.osmose.core.app.listeners.ActionSource;
import com.talrerel.osmose.core.app.state.ProjectState;
import com.talrerel.osmose.core.app.toolbox.CaptureControl;
import com.talrerel.osmose.core.app.toolbox.CaptureFileProvider;
import com.talrerel.osmose.core.app.toolbox.CaptureStateStore;
import com.talrerel.osmose.core.app.toolbox.OpenAvailability;
import com.talrerel.osmose.core.app.toolbox.PartChooserRepository;
import com.talrerel.osmose.core.app.toolbox.Toolbox;
import com.talrerel.osmose.core.lifecycle.Lifecycle;
import com.talrerel.osmose.core.controllers.loading.LoadingTracker;
import com.talrerel.osmose.core.model.enums.enums_3d.Mode3d;
import com.talrerel.osmose.core.model.interfaces.parts.PartInstance;
import com.talrerel.osmose.core.model.objects.runtime.Configuration;
import com.talrerel.osmose.core.model.objects.runtime.PartChooserItem;
import com.talrerel.osmose.core.model.objects.runtime.Project;
import com.talrerel.osmose.core.model.objects.server.Accessory;

import java.io.Serializable;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The configurator session, driven by its host as a Lifecycle: loads projects and
 * configurations, takes the user's actions and the engine's events, and hands out its parts
 * (toolbox, part chooser, captures, screenshots).
 */
public interface ConfigurationService extends Lifecycle, ActionSource {

    /**
     * The parameter is Object, so one call accepts a listener of any of the listener interfaces.
     * The same object is later passed to unregisterListener.
     */
    void registerListener(Object listener);

    void unregisterListener(Object listener);

    OpenAvailability getOpenAvailability();

    CaptureStateStore getSelf();

    CaptureControl getCaptureState();

    PartChooserRepository getPartChooser();

    CaptureFileProvider getScreenshots();

    Toolbox getToolbox();

    ProjectState getProjectState();

    /** Where the part chooser's entries being applied are. */
    default LoadingTracker loadingTracker() {
        // Each call builds a new tracker. Trackers from separate calls share only the ProjectState
        // they wrap.
        return new LoadingTracker(getProjectState());
    }

    /**
     * getState returns a HashMap, which restoreExternalState accepts as a Map, so a state taken
     * from getState can be passed back as it is.
     */
    HashMap<Enum, Serializable> getState();

    void restoreExternalState(Map<Enum, Serializable> externalState);

    void onSceneLoaded(boolean reloadSceneSettings);

    void onArStateChanged(ArState arState);

    void onFrame();

    void onAccessoryChanged(Accessory accessory, boolean previousMoodPlayed, boolean newMoodPlayed);

    void onSceneConfigured();

    void setMode(Mode3d newMode);

    boolean undo();

    void load(ConfigLoadOptions options);

    void loadProject(Project source);

    void loadConfigurations(Collection<Configuration> configurations);

    void applyPartChooserItem(
            long instanceId, PartChooserItem item, List<Long> onErrorResetIds, List<PartInstance> modifiedInstances);

    void refreshBackground();

    void refreshLights();

    void refreshShadows();
}
