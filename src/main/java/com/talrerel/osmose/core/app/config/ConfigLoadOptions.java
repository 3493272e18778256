package com.talrerel.osmose.core.app.config;

import com.google.common.base.Optional;
import com.talrerel.osmose.core.analytics.ApplicationController;
import com.talrerel.osmose.core.model.enums.project.EnvironmentType;
import com.talrerel.osmose.core.model.enums.enums_3d.Mode3d;
import com.talrerel.osmose.core.model.objects.runtime.Configuration;
import com.talrerel.osmose.core.model.objects.runtime.Project;
import com.talrerel.osmose.core.model.objects.server.Theme;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * How a project is loaded into the configurator, and a snapshot of what the scene shows: the
 * project, how it is loaded, the configurations it removes, the selected configuration ids.
 */
public class ConfigLoadOptions implements Serializable {

    public Project project = new Project();

    public ConfigLoadMode loadMode = ConfigLoadMode.CLEAN_LOAD_PROJECT;

    /**
     * The configurations a negative load removes from the scene.
     */
    public Collection<Configuration> removedConfigurations = new ArrayList<>();

    /**
     * Instance ids of the selected configurations.
     */
    public List<Long> selection = new ArrayList<>();

    public boolean saved;

    /**
     * A 3D mode the load switches to instead of the one worked out from the configurations.
     */
    public Optional<Mode3d> forcedMode3d = Optional.absent();

    public boolean updateCamera;

    /**
     * A point of interest the configurator opens on when a clean load ends, none by default.
     */
    public Optional<Object> startupPoi = Optional.absent();

    /**
     * What the scene shows: the options the project state holds as current.
     */
    private static ConfigLoadOptions shown = new ConfigLoadOptions();

    /**
     * A copy that can be changed without changing this one: the project is copied too.
     */
    public ConfigLoadOptions copy() {
        final ConfigLoadOptions copy = new ConfigLoadOptions();
        copy.project = project.copy();
        copy.loadMode = loadMode;
        copy.removedConfigurations = new ArrayList<>(removedConfigurations);
        copy.selection = new ArrayList<>(selection);
        copy.saved = saved;
        copy.forcedMode3d = forcedMode3d;
        copy.updateCamera = updateCamera;
        copy.startupPoi = startupPoi;
        return copy;
    }

    /**
     * Back to a load that carries no change: an empty project with the same id and name, nothing
     * removed or selected, no forced mode.
     */
    public void reset() {
        final Project emptied = new Project();
        emptied.setId(project.id());
        emptied.setName(project.name());
        project = emptied;
        loadMode = ConfigLoadMode.CLEAN_LOAD_PROJECT;
        removedConfigurations = new ArrayList<>();
        selection = new ArrayList<>();
        saved = false;
        forcedMode3d = Optional.absent();
        updateCamera = false;
        startupPoi = Optional.absent();
    }

    public void setProject(final Project project) {
        this.project = project;
    }

    /**
     * The configuration of the project with this instance id, rooms included.
     */
    public Optional<Configuration> configuration(final long instanceId) {
        for (final Configuration configuration : project.allConfigurations()) {
            if (configuration.instanceId() == instanceId) {
                return Optional.of(configuration);
            }
        }
        return Optional.absent();
    }

    /**
     * The selected configuration when exactly one is selected, else absent.
     */
    public Optional<Configuration> selectedConfiguration() {
        return selection.size() == 1 ? configuration(selection.get(0)) : Optional.<Configuration>absent();
    }

    /**
     * The first configuration of the project that is not a room: the one being loaded.
     */
    public Optional<Configuration> currentConfiguration() {
        for (final Configuration configuration : project.allConfigurations()) {
            if (!configuration.isRoom()) {
                return Optional.of(configuration);
            }
        }
        return Optional.absent();
    }

    /**
     * Whether the project is a saved one.
     */
    public boolean isLoaded() {
        return project.id() != -1;
    }

    public Optional<Object> startupPoi() {
        return startupPoi;
    }

    /**
     * The labels (POIC) need furniture in the scene; the caller checks the active configuration.
     */
    public boolean canShowPoic() {
        return currentConfiguration().isPresent();
    }

    /**
     * The highlight (POII) needs furniture in the scene; the caller checks the selection.
     */
    public boolean canShowPoii() {
        return currentConfiguration().isPresent();
    }

    /**
     * A project is edited (or a room made around it) once it holds furniture.
     */
    public boolean canEditProject() {
        return currentConfiguration().isPresent();
    }

    /**
     * The themes screenshot script applies each theme to the selected configuration, which must
     * be furniture, not a room.
     */
    public boolean canScreenshotThemes() {
        final Optional<Configuration> selected = selectedConfiguration();
        return selected.isPresent() && !selected.get().isRoom();
    }

    /**
     * The project state tells which options the scene shows.
     */
    public static void setShown(final ConfigLoadOptions options) {
        shown = options;
    }

    /**
     * The configurations the scene shows, rooms aside, in load order.
     */
    public static List<Configuration> loadedConfigurations() {
        return shown.project.basicConfigurations();
    }

    /**
     * The themes the shown configurations wear, in load order.
     */
    public static List<Theme> getThemes() {
        final List<Theme> themes = new ArrayList<>();
        for (final Configuration configuration : loadedConfigurations()) {
            final Optional<Theme> theme = configuration.themeInstance().theme();
            if (theme.isPresent()) {
                themes.add(theme.get());
            }
        }
        return themes;
    }

    /**
     * How a load changes what the scene shows.
     */
    /** Whether the project is a saved one (the configurator offers its edition). */
    public boolean hasProject() {
        return isLoaded();
    }

    public Optional<Configuration> singleSelection() {
        return selectedConfiguration();
    }

    /** The selected configurations of the project, in selection order. */
    public List<Configuration> selectedConfigurations() {
        final List<Configuration> selected = new ArrayList<>();
        for (final long instanceId : selection) {
            selected.addAll(configuration(instanceId).asSet());
        }
        return selected;
    }

    /** Furniture are selected one by one when a project may hold several. */
    public boolean isSelectionMode() {
        return ApplicationController.getSettings().acceptsMultipleConfigurations();
    }

    /** The furniture stand in the 3D room, not over a photo. */
    public boolean isMainRoom() {
        final EnvironmentType type = project.environment().type();
        return type == EnvironmentType.NONE || type == EnvironmentType.ROOM_3D;
    }

    public boolean hasCenterContent() {
        return canShowPoic();
    }

    public boolean hasUninitializedPoi() {
        return canShowPoii();
    }

    /** What the furniture button of the configurator offers. */
    public enum FurnitureAction {
        ADD,
        REMOVE,
        REMOVE_OR_REPLACE,
        DISABLED
    }

    /** The state of the configurator's selection toggle. */
    public enum ToggleState {
        ENABLED,
        DISABLED,
        HIDDEN
    }

    public enum ConfigLoadMode {
        CLEAN_LOAD_PROJECT,
        CLEAN_LOAD_CONFIG,
        ADD_CONFIGURATIONS,
        REMOVE_CONFIGURATIONS,
        UPDATE_CAPTURE,
        REPLACE_CONFIGURATIONS_NO_TRANSFORMATIONS,
        REPLACE_CONFIGURATIONS_WITH_TRANSFORMATIONS;

        /**
         * A clean load replaces everything the scene shows.
         */
        public boolean isClean() {
            return this == CLEAN_LOAD_PROJECT || this == CLEAN_LOAD_CONFIG;
        }

        /**
         * Whether the load adds models: clean loads add all theirs, ADD_CONFIGURATIONS its new ones.
         */
        public boolean isAdditive() {
            return isClean() || this == ADD_CONFIGURATIONS || isSwap();
        }

        public boolean isNegative() {
            return this == REMOVE_CONFIGURATIONS || isSwap();
        }

        /** A swap removes the options' removed configurations and adds the new ones in their place. */
        public boolean isSwap() {
            return this == REPLACE_CONFIGURATIONS_NO_TRANSFORMATIONS || this == REPLACE_CONFIGURATIONS_WITH_TRANSFORMATIONS;
        }

        /**
         * Only a capture update leaves the furniture as it is.
         */
        public boolean changesFurnitures() {
            return this != UPDATE_CAPTURE;
        }

        /**
         * Whether the models removed from the engine are replaced by the ones loaded next.
         */
        public boolean isReplacement() {
            return isClean();
        }

        /**
         * Configurations opened or added without a saved position are placed by the engine.
         */
        public boolean automaticPositioning() {
            return this == CLEAN_LOAD_CONFIG || this == ADD_CONFIGURATIONS || this == REPLACE_CONFIGURATIONS_NO_TRANSFORMATIONS;
        }
    }
}
