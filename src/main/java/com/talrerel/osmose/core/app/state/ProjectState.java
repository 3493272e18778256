package com.talrerel.osmose.core.app.state;

import com.talrerel.osmose.core.model.objects.runtime.SearchValueByIds;
import com.google.common.base.Optional;
import com.talrerel.common.observable.Observable;
import com.talrerel.osmose.ar.core.tracking.ArState;
import com.talrerel.osmose.core.app.config.ConfigLoadOptions;
import com.talrerel.osmose.core.app.toolbox.ScreenshotController;
import com.talrerel.osmose.core.configurator.ViewStateController;
import com.talrerel.osmose.core.controller.tools.parts.LoadResult;
import com.talrerel.osmose.core.model.enums.enums_3d.Mode3d;
import com.talrerel.osmose.core.model.enums.enums_3d.ModelType;
import com.talrerel.osmose.core.model.interfaces.parts.FurniturePart;
import com.talrerel.osmose.core.model.interfaces.parts.PartInstance;
import com.talrerel.osmose.core.model.objects.runtime.Configuration;
import com.talrerel.osmose.core.model.objects.runtime.PartChooserItem;
import com.talrerel.osmose.core.model.objects.runtime.Project;
import com.talrerel.osmose.core.model.objects.server.Accessory;
import com.talrerel.osmose.core.model.objects.server.Shade;
import com.talrerel.osmose.core.model.objects.runtime.environments.captures.BaseCapture;
import com.talrerel.osmose.core.model.objects.runtime.environments.captures.WhitePageCapture;
import com.talrerel.osmose.core.util.Pair;
import com.talrerel.osmose.core.utils.data.Transform;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The central store of the configurator: what the scene shows ({@link #current}), what is
 * loading and waiting, the 3D mode, the AR and view states, and the loading state of every part
 * of every configuration. Changes are told to the {@link Callbacks}.
 */
public final class ProjectState {

    public final Callbacks callbacks;

    public Mode3d mode = Mode3d.VIEWER;

    public ArState arState = ArState.AR_SEARCHING;

    public ViewStateController.ViewState viewState = ViewStateController.ViewState.IDLE;

    /** Camera angle of the screenshotator's views. */
    public float viewAngle;

    /** What the scene shows. */
    public ConfigLoadOptions current = new ConfigLoadOptions();

    /** What is being loaded. */
    public ConfigLoadOptions loading = new ConfigLoadOptions();

    /** What is loaded once the current load or mode switch ends. */
    public ConfigLoadOptions pending = new ConfigLoadOptions();

    /** Steps of the mask editor, as the engine reports them. */
    public final List<Object> editorSteps = new ArrayList<>();

    /** Instance ids of the configurations whose models the engine shows. */
    public final Set<Long> loadedModels = new HashSet<>();

    /** AR markers (marker set id, marker id) the tracker has seen. */
    public final Set<Pair<Long, Long>> markers = new HashSet<>();

    /** Moves of configurations made while a model operation ran, by instance id. */
    public final Map<Long, Transform> pendingTransforms = new HashMap<>();

    public boolean captureUpdated;

    public boolean freezeRequested;

    public boolean forceCaptureReload;

    public ScreenshotController.ScreenshotRequest screenshotRequest = new ScreenshotController.ScreenshotRequest();

    public float loadingProgress;

    /** The AR marker sets loaded for the session. */
    public Object modelLoadingConfig;

    public Optional<Object> pointOfInterest = Optional.absent();

    public final LoadResult loadResult = new LoadResult();

    /** Loading state of the parts of each configuration, by instance id. */
    public final Map<Long, List<ProjectStateEntry>> partStates = new HashMap<>();

    /** Download progress of the part chooser items being applied, by {@link PendingUpdate#key}. */
    public final Map<Pair<Long, PartChooserItem>, PendingUpdate> pendingUpdates = new HashMap<>();

    /** The part chooser's search criteria of each configuration line, kept while the project is open. */
    public final Map<Integer, SearchValueByIds> searchValues = new HashMap<>();

    /** The search criteria of a configuration line, created empty the first time. */
    public SearchValueByIds searchValues(final int line) {
        SearchValueByIds values = searchValues.get(line);
        if (values == null) {
            values = new SearchValueByIds();
            searchValues.put(line, values);
        }
        return values;
    }

    /** Told each time a pending update makes progress. */
    public final ProgressUpdates progressUpdates = new ProgressUpdates();

    private boolean started;

    public ProjectState(final Callbacks callbacks) {
        this.callbacks = callbacks;
        ConfigLoadOptions.setShown(current);
    }

    public void setMode(final Mode3d mode) {
        this.mode = mode;
    }

    public boolean isStarted() {
        return started;
    }

    public void start() {
        started = true;
    }

    /** Nothing is loading any more. */
    public void resetLoading() {
        loading = new ConfigLoadOptions();
        loadingProgress = 0.0F;
        pendingUpdates.clear();
    }

    /** Forgets every part state, with what was loading. */
    public void clear() {
        partStates.clear();
        pendingUpdates.clear();
        loadedModels.clear();
        resetLoading();
    }

    /** The id the saved project got: later saves update it. */
    public void handleProjectId(final long projectId) {
        current.project.setId(projectId);
    }

    public boolean isMarkerKnown(final long markerSetId, final long markerId) {
        return markers.contains(new Pair<>(markerSetId, markerId));
    }

    /** A marker is visible once the tracker follows it. */
    public boolean isMarkerVisible(final long markerSetId, final long markerId) {
        return isMarkerKnown(markerSetId, markerId) && arState == ArState.AR_FOLLOWING;
    }

    /**
     * The part of the given type applied at the instance's place in the configuration. With
     * {@code sameCompatibility}, the part must also fit the same target (same compatibility).
     */
    public Optional<FurniturePart> findPart(
            final long instanceId, final PartInstance instance, final ModelType type, final boolean sameCompatibility) {
        final Optional<Configuration> configuration = current.configuration(instanceId);
        if (configuration.isPresent()) {
            final Collection<? extends FurniturePart> parts = type == ModelType.shade
                    ? configuration.get().shades().values()
                    : configuration.get().accessories().values();
            for (final FurniturePart part : parts) {
                final PartInstance relationship = part.relationship();
                if (relationship.location().equals(instance.location())
                        && (!sameCompatibility || relationship.compatibility().equals(instance.compatibility()))) {
                    return Optional.of(part);
                }
            }
        }
        return Optional.absent();
    }

    public void onEvent(final ProjectStateEvent event, final Configuration configuration,
                        final Optional<PartChooserItem> item) {
        onEvent(event, configuration, null, item);
    }

    /**
     * Moves the part (or, without a part, the chooser item's place) of the configuration to the
     * status the event leads to; an event that ends a loading or unloading forgets it. Listeners
     * then hear of the event.
     */
    public void onEvent(final ProjectStateEvent event, final Configuration configuration,
                        final FurniturePart part, final Optional<PartChooserItem> item) {
        if (configuration != null) {
            final long instanceId = configuration.instanceId();
            List<ProjectStateEntry> entries = partStates.get(instanceId);
            if (entries == null) {
                entries = new ArrayList<>();
                partStates.put(instanceId, entries);
            }
            ProjectStateEntry entry = null;
            for (final ProjectStateEntry candidate : entries) {
                if (candidate.part == part && candidate.item.equals(item)) {
                    entry = candidate;
                }
            }
            final Optional<ProjectStateStatus> status = event.status(entry == null ? null : entry.status);
            if (status.isPresent()) {
                if (entry == null) {
                    entries.add(new ProjectStateEntry(part, item, status.get()));
                } else {
                    entry.status = status.get();
                }
            } else if (entry != null) {
                entries.remove(entry);
            }
            if (entries.isEmpty()) {
                partStates.remove(instanceId);
            }
            // A shade or an accessory shown on the configuration replaces the one on its place, and its price counts.
            if (event == ProjectStateEvent.ADDED && part instanceof Shade) {
                configuration.storeDisplayedShade((Shade) part);
            } else if (event == ProjectStateEvent.ADDED && part instanceof Accessory) {
                configuration.storeDisplayedAccessory((Accessory) part);
            }
        }
        callbacks.onEvent(new Event(event, configuration, part, item));
    }

    /** The configuration changed in place (parts or theme): it is saved again. */
    public void refreshConfiguration(final Configuration configuration) {
        callbacks.onProjectModified(current.project, false, Collections.<Configuration>emptyList(),
                Collections.singletonList(configuration), Collections.<Configuration>emptyList());
    }

    /**
     * The scene now shows what the given load asked: a clean load replaces {@link #current}, an
     * additive one adds its configurations to the current project, a negative one takes its
     * removed configurations off it. Nothing is loading any more, and a load that changed the
     * furniture of an unsaved state saves the project.
     */
    public void applyOptions(final ConfigLoadOptions options) {
        final Collection<Configuration> added = new ArrayList<>();
        final Collection<Configuration> updated = new ArrayList<>();
        if (options.loadMode.isClean()) {
            current = options.copy();
            ConfigLoadOptions.setShown(current);
            current.removedConfigurations.clear();
            for (final Configuration configuration : current.project.allConfigurations()) {
                // A configuration that has its row (a saved project's) is updated, a new one added.
                (configuration.getId() >= 0 ? updated : added).add(configuration);
            }
        } else {
            if (options.loadMode.isAdditive()) {
                for (final Configuration configuration : options.project.allConfigurations()) {
                    current.project.addConfiguration(configuration);
                    added.add(configuration);
                }
            }
            if (options.loadMode.isNegative()) {
                final Project kept = new Project();
                kept.setId(current.project.id());
                kept.setName(current.project.name());
                kept.setPhoto(current.project.photo());
                current.project.environment().copyIn(kept.environment());
                kept.tags().addAll(current.project.tags());
                for (final Configuration configuration : current.project.allConfigurations()) {
                    if (!containsInstance(options.removedConfigurations, configuration.instanceId())) {
                        kept.addConfiguration(configuration);
                    }
                }
                if (current.project.hasHiddenRoomConfiguration()) {
                    kept.hideRoomConfiguration();
                }
                current.project = kept;
                current.selection.clear();
            }
            current.loadMode = options.loadMode;
            // A capture update keeps the furniture and shows the options' capture.
            if (!options.loadMode.changesFurnitures()) {
                options.project.environment().copyIn(current.project.environment());
            }
        }
        // The moves parked while the load ran (the engine's places for new furniture) reach the project.
        for (final Map.Entry<Long, Transform> move : pendingTransforms.entrySet()) {
            final Optional<Pair<Configuration, Boolean>> moved = current.project.moveConfiguration(move.getKey(), move.getValue());
            if (moved.isPresent() && moved.get().second && !added.contains(moved.get().first) && !updated.contains(moved.get().first)) {
                updated.add(moved.get().first);
            }
        }
        pendingTransforms.clear();
        resetLoading();
        callbacks.onProjectChanged();
        if (!options.saved && options.loadMode.changesFurnitures()) {
            callbacks.onProjectModified(current.project, true, added, updated, options.removedConfigurations);
        }
        callbacks.onModelsLoaded();
        callbacks.onLoadingEnded();
    }

    private static boolean containsInstance(final Collection<Configuration> configurations, final long instanceId) {
        for (final Configuration configuration : configurations) {
            if (configuration.instanceId() == instanceId) {
                return true;
            }
        }
        return false;
    }

    /** The capture shown changed: it is saved, and the project with it. */
    public void updateCapture(final BaseCapture capture) {
        callbacks.onCaptureModified(capture, true);
    }

    /** A white page capture was made from the draft: it replaces the draft and is saved. */
    public void applyCapture(final WhitePageCapture capture) {
        current.project.environment().whitePageCaptures().set(capture);
        callbacks.onCaptureModified(capture, true);
    }

    /** What the part states and the listeners are told of. */
    public static final class Event {

        public final ProjectStateEvent type;
        public final Configuration configuration;
        public final FurniturePart part;
        public final Optional<PartChooserItem> item;

        Event(final ProjectStateEvent type, final Configuration configuration, final FurniturePart part,
              final Optional<PartChooserItem> item) {
            this.type = type;
            this.configuration = configuration;
            this.part = part;
            this.item = item;
        }
    }

    /** The loading state of one part (or chooser item) of a configuration. */
    public static final class ProjectStateEntry {

        final FurniturePart part;
        final Optional<PartChooserItem> item;
        ProjectStateStatus status;

        ProjectStateEntry(final FurniturePart part, final Optional<PartChooserItem> item,
                          final ProjectStateStatus status) {
            this.part = part;
            this.item = item;
            this.status = status;
        }

        public static ProjectStateStatus statusOf(final ProjectStateEntry entry) {
            return entry.status;
        }
    }

    /** Download progress of one chooser item being applied to a configuration. */
    public static final class PendingUpdate {

        public long total;
        public long loaded;

        public static Pair<Long, PartChooserItem> key(final long instanceId, final PartChooserItem item) {
            return new Pair<>(instanceId, item);
        }

        /** Stores the progress; true when it changed. */
        public static boolean updateProgress(final PendingUpdate update, final long total, final long loaded) {
            final boolean changed = update.total != total || update.loaded != loaded;
            update.total = total;
            update.loaded = loaded;
            return changed;
        }
    }

    /** Where the progress of pending updates is published. */
    public static final class ProgressUpdates extends Observable<PendingUpdate> {

        public void publish(final PendingUpdate update) {
            set(update);
        }
    }

    /** The status a part is in while it loads or unloads. */
    public enum ProjectStateStatus {
        LOADING_FROM_CACHE,
        UNLOADING_FROM_CACHE,
        LOADING_IN_3D,
        UNLOADING_FROM_3D
    }

    /** What happens to a part; each leads to a status, or ends the part's loading. */
    public enum ProjectStateEvent {
        WILL_LOAD_FROM_CACHE,
        CANCEL_LOADING,
        ADDED,
        WILL_ADD_IN_3D,
        FINISH_CACHE_LOADING,
        WILL_UNLOAD_FROM_CACHE,
        FINISH_CACHE_UNLOADING,
        WILL_REMOVE_FROM_3D,
        REMOVED,
        LOADING_IN_3D_ERROR,
        UNLOADING_IN_3D_ERROR,
        LOADING_FROM_CACHE_ERROR,
        UNLOADING_FROM_CACHE_ERROR;

        /**
         * The status after this event, from the part's status before it (null when unknown);
         * absent when the part is no longer loading or unloading.
         */
        Optional<ProjectStateStatus> status(final ProjectStateStatus before) {
            switch (this) {
                case WILL_LOAD_FROM_CACHE:
                    return Optional.of(ProjectStateStatus.LOADING_FROM_CACHE);
                case WILL_ADD_IN_3D:
                    return Optional.of(ProjectStateStatus.LOADING_IN_3D);
                case WILL_UNLOAD_FROM_CACHE:
                    return Optional.of(ProjectStateStatus.UNLOADING_FROM_CACHE);
                case WILL_REMOVE_FROM_3D:
                    return Optional.of(ProjectStateStatus.UNLOADING_FROM_3D);
                case FINISH_CACHE_LOADING:
                    // A part already handed to the engine keeps loading in 3D.
                    return before == ProjectStateStatus.LOADING_FROM_CACHE
                            ? Optional.<ProjectStateStatus>absent() : Optional.fromNullable(before);
                case FINISH_CACHE_UNLOADING:
                    return before == ProjectStateStatus.UNLOADING_FROM_CACHE
                            ? Optional.<ProjectStateStatus>absent() : Optional.fromNullable(before);
                default:
                    return Optional.absent();
            }
        }
    }

    /** What the store tells the presenter. */
    public interface Callbacks {

        void onProjectChanged();

        void onTrackingChanged();

        void onEditorStateChanged();

        void onLoadingStarted();

        void onLoadingEnded();

        void onMarkerAdded(long markerSetId, long markerId);

        void onMarkerRemoved(long markerSetId, long markerId);

        void onModelsLoaded();

        void onProjectModified(Project project, boolean updateMarkers, Collection<Configuration> addedConfigurations,
                               Collection<Configuration> updatedConfigurations,
                               Collection<Configuration> removedConfigurations);

        void onEvent(Event event);

        void onCaptureModified(BaseCapture captureToSave, boolean saveProjectToo);

        void onActiveConfigurationChanged(Optional<Configuration> activeConfiguration);
    }
}
