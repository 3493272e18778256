/*
 * Coordinates loading a project's furniture configurations and single parts into the 3D engine. It
 * tracks progress in a ModelState machine and in a separate State3d flag that records whether the
 * 3D mode is ready. A project load from onProjectRequest builds a LoadResult in the background.
 * That result then either waits in WAITING_FOR_3D until onFinishLoading3dMode runs, or goes
 * straight to applyDisplayState, which sets the camera, removes old configurations, adds models
 * and ends in onStateLoaded. Part additions and removals send per-part events to app.projectState,
 * updateState derives the model state from those entries, and addPart's Singles run one at a time
 * through the pendingActions queue.
 */
package com.talrerel.osmose.core.configurator;

import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.Pixmap;
import com.google.common.base.Optional;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.talrerel.osmose.core.cache.AccessoryCache;
import com.talrerel.osmose.core.cache.CacheContext;
import com.talrerel.osmose.core.cache.AccessoryLoader;
import com.talrerel.osmose.core.analytics.ApplicationConfig;
import com.talrerel.osmose.core.analytics.ApplicationController;
import com.talrerel.osmose.core.app.exceptions.PreloadFailedException;
import com.talrerel.osmose.core.app.error.ErrorReport;
import com.talrerel.osmose.core.app.listeners.ConfigurationListener;
import com.talrerel.osmose.core.app.listeners.Listener;
import com.talrerel.osmose.core.app.config.ConfigLoadOptions;
import com.talrerel.osmose.core.app.state.ProjectState;
import com.talrerel.osmose.core.app.state.ProjectState.PendingUpdate;
import com.talrerel.osmose.core.app.state.ProjectState.ProjectStateEntry;
import com.talrerel.osmose.core.app.state.ProjectState.ProjectStateEvent;
import com.talrerel.osmose.core.app.state.ProjectState.ProjectStateStatus;
import com.talrerel.osmose.core.configurator2.ConfigurationPreloader;
import com.talrerel.osmose.core.configurator2.RetryTransformer;
import com.talrerel.osmose.core.configurator2.ConfiguratorHelper;
import com.talrerel.osmose.core.configurator2.GdxConverter;
import com.talrerel.osmose.core.controller.tools.parts.LoadResult;
import com.talrerel.osmose.core.controller.tools.parts.PartAddRequest;
import com.talrerel.osmose.core.controller.tools.parts.PartRemoveRequest;
import com.talrerel.osmose.core.app.toolbox.ProjectPresenter;
import com.talrerel.osmose.core.controller.ui.configurator.state.StateKey;
import com.talrerel.osmose.core.model.application.Model;
import com.talrerel.osmose.core.model.enums.application.Strings;
import com.talrerel.osmose.core.model.enums.enums_3d.Mode3d;
import com.talrerel.osmose.core.model.enums.enums_3d.ModelType;
import com.talrerel.osmose.core.model.enums.project.EnvironmentType;
import com.talrerel.osmose.core.model.interfaces.parts.FurniturePart;
import com.talrerel.osmose.core.model.interfaces.parts.PartInstance;
import com.talrerel.osmose.core.model.objects.runtime.Configuration;
import com.talrerel.osmose.core.model.objects.runtime.InstanceState;
import com.talrerel.osmose.core.model.objects.runtime.PartChooserItem;
import com.talrerel.osmose.core.model.objects.runtime.environments.EnvironmentManager;
import com.talrerel.osmose.core.model.objects.runtime.environments.captures.BaseCapture;
import com.talrerel.osmose.core.model.objects.runtime.environments.captures.Capture;
import com.talrerel.osmose.core.model.objects.server.Accessory;
import com.talrerel.osmose.core.model.objects.server.Photo;
import com.talrerel.osmose.core.model.objects.server.ServerCapture;
import com.talrerel.osmose.core.model.objects.server.Shade;
import com.talrerel.osmose.core.util.Comparisons;
import com.talrerel.osmose.core.util.Pair;
import com.talrerel.osmose.core.utils.functions.Callback;
import com.talrerel.osmose.core.e.function.BiFunction;
import com.talrerel.osmose.core.e.function.ActionCallback;
import com.talrerel.osmose.core.utils.functions.Producer;
import com.talrerel.osmose.visualization.gdxengine.command2.EngineCommands;
import com.talrerel.osmose.visualization.gdxengine.util.error.AccessoryException;
import com.talrerel.osmose.visualization.gdxengine.util.error.AccessoryLoadException;
import com.talrerel.osmose.visualization.gdxengine.util.error.PlacementException;
import com.talrerel.osmose.visualization.gdxengine.interfaces.CameraParams;
import com.talrerel.osmose.visualization.gdxengine.interfaces.SceneObserver;

import io.reactivex.Completable;
import io.reactivex.Flowable;
import io.reactivex.Single;
import io.reactivex.SingleEmitter;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Action;
import io.reactivex.functions.Consumer;
import io.reactivex.internal.functions.ObjectHelper;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.TimeUnit;

/** ConfiguratorModel's role is to centralize all model loading logic, keep every loading state synchronized,
 * and trigger end of calls callbacks. */
public final class ConfiguratorModel {

    /** Delay before the points of interest are enabled after a clean load. */
    private static final long POIC_ENABLING_DELAY_MS = 300L;

    // Dependencies.
    public ProjectPresenter app;
    // State.
    public ModelState state;
    /**
     * Counts engine model additions that applyDisplayState has started and that have not yet
     * reached onStateLoaded or onModelDisplayError. A value of zero or less lets the state settle
     * on DISPLAYED. Because onStateLoaded decrements it on every call, it can fall below zero, so
     * applyDisplayState raises it to at least zero before each increment.
     */
    public int pendingLoads;
    /**
     * Set to NOT_LOADED by switchMode3d and to LOADED by onFinishLoading3dMode. The project-load
     * success callback reads it to choose between waiting for 3D and applying the display state at
     * once.
     */
    public State3d state3d;

    /**
     * FIFO of Singles for the PARTS channel that run one after another. Each is paired with an
     * optional cleanup, which runs when that Single is disposed and also when reset2 aborts the
     * queue. The head entry is the one currently subscribed, and subscribeAndRun removes it once
     * it succeeds, fails or is disposed.
     */
    final ConcurrentLinkedQueue<Pair<Single, Runnable>> pendingActions;

    /**
     * States whose flag is true mark an operation in progress: the three project-load states and
     * the two part-load states. A project load moves LOADING_DATA to WAITING_FOR_3D or
     * LOADING_IN_3D, then to DISPLAYED. Part work switches between LOADING_PART_DATA and
     * LOADING_PARTS_IN_3D before returning to DISPLAYED.
     */
    public enum ModelState {
        ABSENT(false),
        LOADING_DATA(true),
        WAITING_FOR_3D(true),
        LOADING_IN_3D(true),
        DISPLAYED(false),
        LOADING_PART_DATA(true),
        LOADING_PARTS_IN_3D(true);
        private final boolean isOperationInProgress;

        ModelState(final boolean isOperationInProgress) {
            this.isOperationInProgress = isOperationInProgress;
        }

        public final boolean isOperationInProgress() {
            return isOperationInProgress;
        }
    }

    /**
     * Keys for tracking subscriptions in app.subscriptions, so that reset2 can dispose project
     * loads (MODELS) and the queued part actions (PARTS) separately.
     */
    public enum LoadingChannel {
        MODELS,
        PARTS
    }

    /**
     * Whether the 3D mode is ready to receive models. It is independent of ModelState, so a data
     * load can finish before or after the 3D mode does.
     */
    public enum State3d {
        NOT_LOADED,
        LOADED
    }

    /**
     * Starts with no model and no 3D mode loaded. app stays null until a caller assigns it, and
     * until then isAttached returns false.
     */
    public ConfiguratorModel() {
        this.state = ModelState.ABSENT;
        state3d = State3d.NOT_LOADED;
        pendingActions = new ConcurrentLinkedQueue<>();
    }

    /**
     * Asynchronous callbacks check this so they do nothing while app is null.
     */
    private boolean isAttached() {
        return app != null;
    }

    /**
     * If 3D was not yet loaded, onFinishLoading3dMode runs first, so any project waiting in
     * WAITING_FOR_3D is applied before the switch. The 3D state is then set back to NOT_LOADED and
     * a loading dialog opens for the new mode with no cancel action. The next
     * onFinishLoading3dMode call sets it to LOADED again.
     */
    public final void switchMode3d(final Mode3d mode3d) {
        if (!state3d.equals(State3d.LOADED)) {
            onFinishLoading3dMode();
        }
        state3d = State3d.NOT_LOADED;
        app.dialogs.startLoading(mode3d, Optional.absent());
    }

    /**
     * Runs when a 3D mode has finished loading. It marks 3D as LOADED, logging an error if it
     * already was. It then acts on the model state: WAITING_FOR_3D applies the options that
     * onProjectRequest left pending, ABSENT and DISPLAYED only correct room visibility, and
     * LOADING_DATA leaves the work to the data callback. Dialogs are released in every case.
     */
    public final void onFinishLoading3dMode() {
        switch (state3d) {
            case NOT_LOADED:
                state3d = State3d.LOADED;
                break;
            default:
                ApplicationController.getSettings().logError(ErrorReport.of(new IllegalStateException("ConfiguratorModel.onFinishLoading3DMode() called when 3D state = " + state3d.toString())).withOptions(app.projectState.current).report);
                break;
        }
        boolean shouldUpdateFurniture;
        switch (state) {
            case ABSENT:
            case DISPLAYED:
                shouldUpdateFurniture = true;
                break;
            // The LoadResult was already stored when the data finished loading. The pending
            // options are copied before being reset, so applyDisplayState receives them while
            // projectState.pending is empty for the next request.
            case WAITING_FOR_3D: {
                state = ModelState.LOADING_IN_3D;
                // Take the pending options and apply them.
                final ConfigLoadOptions options = app.projectState.pending.copy();
                app.projectState.pending.reset();
                applyDisplayState(options);
                shouldUpdateFurniture = false;
                break;
            }
            // The onProjectRequest success callback sees state3d as LOADED and applies the display
            // state itself, so nothing more is done here.
            case LOADING_DATA:
                shouldUpdateFurniture = false;
                break;
            // LOADING_IN_3D and both part-loading states end up here. They are logged as
            // unexpected but still get the room visibility update.
            default:
                ApplicationController.getSettings().logError(ErrorReport.of(new IllegalStateException("ConfiguratorModel.onFinishLoading3DMode() called when model state = " + state.toString())).withOptions(app.projectState.current).report);
                shouldUpdateFurniture = true;
                break;
        }
        if (shouldUpdateFurniture) {
            // Ensure correct room visibility.
            if (app.projectState.mode.displayRoomConfiguration()) {
                if (app.projectState.current.project.hasHiddenRoomConfiguration()) {
                    final Configuration selectedRoom = app.projectState.current.project.roomConfiguration(true).get().copy();
                    app.displayConfigurations(Lists.newArrayList(selectedRoom));
                }
            } else {
                // In a mode that hides the room, a displayed room configuration is removed from
                // the engine and is marked hidden only in the removal's completion callback. A
                // removal error sets the state to DISPLAYED through onModelRemoveError.
                final Optional<Configuration> displayedRoomSync = app.projectState.current.project.roomConfiguration(false);
                if (displayedRoomSync.isPresent()) {
                    EngineCommands.removeModels(null, displayedRoomSync.get().instanceId(), -1, false, () -> app.projectState.current.project.hideRoomConfiguration(),
                            error -> ConfiguratorModel.this.onModelRemoveError(error, ConfiguratorModel.this.app.projectState.current));
                }
            }
        }
        // Remove all dialogs.
        app.dialogs.releaseStates();
    }


    /** Aborts the pending actions and clears the current state. */
    public final void reset2() {
        // Notify that the transactions are aborted.
        for (final Pair<Single, Runnable> pendingAction : pendingActions) {
            // Actions enqueued without a cleanup, such as the conflict removal in addPart, hold
            // null here and are skipped.
            if (pendingAction.second != null) {
                pendingAction.second.run();
            }
        }
        // The queue is cleared before the channels are disposed, so any dequeue that disposal
        // triggers in subscribeAndRun finds nothing to remove and starts no next action.
        pendingActions.clear();
        // Clear rx disposables.
        app.subscriptions.disposeFor(LoadingChannel.MODELS);
        app.subscriptions.disposeFor(LoadingChannel.PARTS);
        // Clear current state.
        ConfigurationPreloader.resetExecutor();
        app.projectState.clear();
        app.projectState.pending.reset();
        // With state ABSENT, a later addPart or removePart reports a state error, and
        // onProjectRequest starts from scratch.
        state = ModelState.ABSENT;
    }

    /**
     * Applies the chooser item held in the optional to the given instance, with empty lists for
     * the last two arguments. The optional must be present, because Guava's get throws
     * IllegalStateException when it is absent.
     */
    public static void selectPartChooserItem(final ConfiguratorModel model, final long instanceId, final Optional optional) {
        model.app.applyPartChooserItem(instanceId, (PartChooserItem) optional.get(), Collections.emptyList(), Collections.emptyList());
    }

    /**
     * Resets the theme instance of the request's configuration, passing false.
     */
    public static void resetTheme(final PartAddRequest request) {
        request.configuration.themeInstance().reset(false);
    }

    /** Removes the parts conflicting with the given part, then emits once done. */
    private void removeConflictingParts(final long instanceId, final FurniturePart part, final List<PartInstance> forbiddenDocuments,
                                        final boolean silent, final SingleEmitter emitter) {
        // Runs inside the Single that addPart creates. Each forbidden instance that holds an
        // existing part has that part fully removed, quietly and without keeping it, and its
        // target id is collected. The collected targets are then cleared on the assembly theme. A
        // last removal with keepPart set unloads only the accessories linked to the replacement,
        // or to the new part if none was found. Success emits TRUE only after these synchronous
        // calls return, and any exception becomes the Single's error.
        try {
            // The replacement starts as the part already at the new part's relationship. If there
            // is none, the first existing forbidden part takes that role; for example, with no
            // part at the relationship and forbidden instances A and B both occupied, the
            // replacement is A's part.
            Optional<FurniturePart> replacement = app.projectState.findPart(instanceId, part.relationship(), ModelType.accessory, false);
            // Every removal below uses this one-element list: the target id from the new part's
            // compatibility. partsToUnload uses it to find the linked instances.
            final List<Long> targetIds = Lists.newArrayList(new Long[]{part.relationship().compatibility().targetId});
            final Set<Long> clearedTargets = Sets.newHashSet();
            for (final PartInstance instance : forbiddenDocuments) {
                final Optional<FurniturePart> existing = app.projectState.findPart(instanceId, instance, ModelType.accessory, false);
                clearedTargets.add(instance.compatibility().targetId);
                if (existing.isPresent()) {
                    replacement = !replacement.isPresent() ? existing : replacement;
                    final PartRemoveRequest removeRequest = new PartRemoveRequest(app, instanceId);
                    removeRequest.part = existing.get();
                    removeRequest.item = Optional.absent();
                    removeRequest.targetIds = targetIds;
                    removeRequest.keepPart = false;
                    removeRequest.silent = true;
                    removePart(removeRequest);
                }
            }
            // This request's configuration, set up by its constructor from app and instanceId, is
            // also where the collected targets are cleared.
            final PartRemoveRequest removeRequest = new PartRemoveRequest(app, instanceId);
            for (final Long targetId : clearedTargets) {
                removeRequest.configuration.assemblyThemeInstance().clearTarget(targetId);
            }
            removeRequest.targetIds = targetIds;
            removeRequest.part = replacement.isPresent() ? replacement.get() : part;
            removeRequest.item = Optional.absent();
            // Because keepPart is true, partsToUnload does not list the replacement itself, so
            // only its linked accessories are removed and the part stays loaded.
            removeRequest.keepPart = true;
            removeRequest.silent = silent;
            removePart(removeRequest);
            emitter.onSuccess(Boolean.TRUE);
        } catch (Exception e) {
            emitter.onError(e);
        }
    }

    /**
     * Adds a specific part, or a whole chooser item, to a configuration. It is accepted only in
     * DISPLAYED or one of the part-loading states; any other state reports a loading error for the
     * requested part. When a specific part is given, a conflict removal is queued first. A load
     * Single is then queued that collects every part, builds a LoadResult on the computation
     * scheduler, sends it to the engine and finally marks cache loading as finished. The queue
     * makes the load start only after the removal ends.
     */
    public final void addPart(final PartAddRequest partAddRequest,
                       final Flowable<FurniturePart> partObservable,
                       final List<PartInstance> forbiddenDocuments) {
        switch (state) {
            case DISPLAYED:
            case LOADING_PART_DATA:
            case LOADING_PARTS_IN_3D: {
                System.out.println("Configurator parts : start adding.");
                state = ModelState.LOADING_PART_DATA;
                // Mark the emplacement as unknown state.
                if (partAddRequest.part.isPresent()) {
                    // With a specific part, only that part is marked as loading. The else branch
                    // marks the whole item so that its full emplacement state is recomputed.
                    app.projectState.onEvent(ProjectStateEvent.WILL_LOAD_FROM_CACHE, partAddRequest.configuration, partAddRequest.part.get(), partAddRequest.item);
                } else {
                    // Let's recompute the full emplacement state (ie. previous parts + new part).
                    app.projectState.onEvent(ProjectStateEvent.WILL_LOAD_FROM_CACHE, partAddRequest.configuration, partAddRequest.item);
                }
                // Add also the part selected.
                final Set<FurniturePart> loadingParts = Sets.newHashSet();
                // Seeding the set with the requested part lets the cleanup and error handlers
                // cover it before partObservable emits anything.
                if (partAddRequest.part.isPresent()) {
                    loadingParts.add(partAddRequest.part.get());
                }
                // Remove the parts conflicting with the selected part.
                if (partAddRequest.part.isPresent()) {
                    final long instanceId = partAddRequest.configuration.instanceId();
                    final FurniturePart part = partAddRequest.part.get();
                    // Passing a null cleanup means disposing this step has nothing to cancel. If
                    // the Single emits during subscription, the queue is empty again before the
                    // load is enqueued, and the load then starts at once.
                    enqueueAndRun(Single.create(emitter -> removeConflictingParts(instanceId, part, forbiddenDocuments, false, emitter)), null);
                }
                // Cancel the loading states when disposed.
                final Runnable cleanup = () -> {
                    // Runs only when the load Single is disposed, or when reset2 aborts the queue.
                    // It sends CANCEL_LOADING for every part collected so far, including those
                    // that the fetch added.
                    System.out.println("Configurator parts : disposed.");
                    for (final FurniturePart part : loadingParts) {
                        app.projectState.onEvent(ProjectStateEvent.CANCEL_LOADING, partAddRequest.configuration, part, partAddRequest.item);
                    }
                };
                // toList waits until partObservable completes. An empty flowable yields an empty
                // list, and the LoadResult then has no models, so onLoaded calls onPartDisplayed
                // directly when the engine is ready.
                final Single fetchOperation = partObservable.toList().flatMap(parts -> {
                    System.out.println("Configurator parts : received all parts.");
                    // Mark the new parts as unknown state.
                    for (final FurniturePart part : parts) {
                        // The requested part was already marked, so membership in the set, which
                        // depends on FurniturePart equality, keeps it from getting a second
                        // WILL_LOAD_FROM_CACHE.
                        if (!loadingParts.contains(part) ) {
                            app.projectState.onEvent(ProjectStateEvent.WILL_LOAD_FROM_CACHE, partAddRequest.configuration, part, partAddRequest.item);
                            loadingParts.add(part);
                        }
                    }
                    // An item added without a specific part is recorded as ADDED as soon as its
                    // parts are known, before they reach the engine.
                    if (!partAddRequest.part.isPresent()) {
                        app.projectState.onEvent(ProjectStateEvent.ADDED, partAddRequest.configuration, partAddRequest.item);
                    }
                    // Flag the busy state.
                    state = ModelState.LOADING_PART_DATA;
                    // Update the progress of the pending update.
                    final ConfigurationPreloader.ProgressAccumulator loadingProgress = new ConfigurationPreloader.ProgressAccumulator((total, loaded) -> {
                        // Progress is published only for requests that carry a chooser item and
                        // have a pending update keyed by the configuration's instance id and that
                        // item, and only when updateProgress returns true.
                        final ProjectState projectState = app.projectState;
                        final Configuration configuration = partAddRequest.configuration;
                        final Optional<PartChooserItem> item = partAddRequest.item;
                        if (item.isPresent()) {
                            final PendingUpdate pendingUpdate = projectState.pendingUpdates.get(PendingUpdate.key(configuration.instanceId(), item.get()));
                            if (pendingUpdate != null) {
                                final Optional<PendingUpdate> update = Optional.of(pendingUpdate);
                                if (update.isPresent() && PendingUpdate.updateProgress(update.get(), total, loaded)) {
                                    projectState.progressUpdates.publish(update.get());
                                }
                            }
                        }
                    });
                    // Recompute parts to download.
                    final Configuration configurationToPreload = partAddRequest.configuration;
                    final List<Accessory> newAccessories = Lists.newArrayList();
                    final List<Pair<Shade, InstanceState>> newShades = Lists.newArrayList();
                    for (final FurniturePart part : parts) {
                        // The class is compared exactly, so a subclass of Accessory or Shade does
                        // not match. It is logged as an unknown type and left out of both download
                        // lists. Each shade is paired with the instance state of its location's
                        // parent.
                        if (part.getClass().equals(Accessory.class)) {
                            newAccessories.add((Accessory) part);
                        } else if (part.getClass().equals(Shade.class)) {
                            newShades.add(new Pair<>((Shade) part, configurationToPreload.instanceState(part.relationship().location().parentId)));
                        } else {
                            ApplicationController.getSettings().logError(ErrorReport.of(new IllegalArgumentException("Unknow part type, cannot download models !")).report);
                        }
                    }
                    // Update the parts.
                    return ConfigurationPreloader.chainDownloads(loadingProgress, Single.zip(Single.just(parts),
                            Single.<LoadResult>create(emitter -> {
                                try {
                                    // Only one configuration is involved, so each map expects one
                                    // entry. isParametric decides whether it goes into the classic
                                    // or the parametric pair, and the other pair stays empty. No
                                    // configurations or backgrounds are passed, and automatic
                                    // positioning is false.
                                    final Map<Configuration, List<Accessory>> classicAccessories = Maps.newHashMapWithExpectedSize(1);
                                    final Map<Configuration, List<Accessory>> parametricAccessories = Maps.newHashMapWithExpectedSize(1);
                                    final Map<Configuration, List<Pair<Shade, InstanceState>>> classicShades = Maps.newHashMapWithExpectedSize(1);
                                    final Map<Configuration, List<Pair<Shade, InstanceState>>> parametricShades = Maps.newHashMapWithExpectedSize(1);
                                    if (configurationToPreload.isParametric()) {
                                        parametricAccessories.put(configurationToPreload, newAccessories);
                                        parametricShades.put(configurationToPreload, newShades);
                                    } else {
                                        classicAccessories.put(configurationToPreload, newAccessories);
                                        classicShades.put(configurationToPreload, newShades);
                                    }
                                    final LoadResult loadResult = ConfigurationBuilder
                                            .build(Collections.emptyList(),
                                                    classicAccessories, classicShades,
                                                    Collections.emptyList(),
                                                    parametricAccessories, parametricShades,
                                                    Collections.emptyList(),
                                                    false);
                                    // A result that arrives after the subscriber was disposed is
                                    // dropped.
                                    if (!emitter.isDisposed()) {
                                        emitter.onSuccess(loadResult);
                                    }
                                } catch (Exception e) {
                                    // An exception classified as SILENCE emits neither success nor
                                    // error, so this queue entry is released only when it is
                                    // disposed.
                                    if (!RetryTransformer.classify(e).first.equals(RetryTransformer.RetryAction.SILENCE)) {
                                        emitter.onError(e);
                                    }
                                }
                            })
                            , Pair::new
                    ).subscribeOn(Schedulers.computation()));
                });
                final Consumer<Pair> onLoaded = pair -> {
                    // Ignore the result once detached.
                    if (!isAttached()) {
                        return;
                    }
                    System.out.println("Configurator parts : loaded.");
                    final long roomInstanceId = partAddRequest.configuration.instanceId();
                    // pair.first is the part list from Single.just(parts) and pair.second the
                    // built LoadResult, because the zip combines them with Pair::new.
                    final List<FurniturePart> parts = (List<FurniturePart>) pair.first;
                    final Optional<PartChooserItem> partChooserItem = partAddRequest.item;
                    final LoadResult loadResult = (LoadResult) pair.second;
                    switch (state) {
                        case LOADING_PART_DATA:
                        case LOADING_PARTS_IN_3D: {
                            // Pass to update the 3d.
                            state = ModelState.LOADING_PARTS_IN_3D;
                            // Listeners are told about part loading each time a result reaches
                            // this branch, whether or not the engine is ready.
                            for (final Listener listener : app.listeners.registered) {
                                listener.onPartsLoading();
                            }
                            // Check we are in 3d mode.
                            if (EngineCommands.isEngineReady()) {
                                if (loadResult.hasModels()) {
                                    for (final FurniturePart part : parts) {
                                        app.projectState.onEvent(ProjectStateEvent.WILL_ADD_IN_3D,
                                                app.projectState.current.configuration(roomInstanceId).orNull(), part, partChooserItem);
                                    }
                                    // When both classic and parametric models exist, only the
                                    // parametric add receives this callback, so onPartDisplayed
                                    // runs once per load. With classic models only, addModels gets
                                    // the callback. Each add reports its own errors through
                                    // onPartDisplayError.
                                    final EngineCommands.CompletionCallback completionCallback = () -> onPartDisplayed(roomInstanceId, parts, partChooserItem);
                                    if (loadResult.hasClassicModels()) {
                                        EngineCommands.addModels(
                                                loadResult.classicModels, false, loadResult.hasParametricModels() ? null : completionCallback,
                                                (error) -> onPartDisplayError(error, roomInstanceId, parts, partChooserItem)
                                        );
                                    }
                                    if (loadResult.hasParametricModels()) {
                                        EngineCommands.addParametricModels(
                                                loadResult.parametricModels, completionCallback,
                                                (error) -> onPartDisplayError(error, roomInstanceId, parts, partChooserItem)
                                        );
                                    }
                                } else {
                                    // Empty results.
                                    onPartDisplayed(roomInstanceId, parts, partChooserItem);
                                }
                            }
                            break;
                        }
                        default: {
                            // Reached for instance when reset2 has set the state to ABSENT while
                            // the fetch was running. All fetched parts are then reported as
                            // cache-loading errors.
                            onPartLoadingError(new IllegalStateException("ConfiguratorModel.onPartModelLoaded() called when state = " + state.toString()), roomInstanceId, parts, partChooserItem);
                            break;
                        }
                    }
                    // Mark the parts as out of the cache loading.
                    for (final FurniturePart loaded : loadingParts) {
                        // FINISH_CACHE_LOADING is sent for every tracked part whichever branch
                        // ran. Clearing the set afterwards means a later cleanup or error handler
                        // sends no events for these parts.
                        app.projectState.onEvent(ProjectStateEvent.FINISH_CACHE_LOADING, partAddRequest.configuration, loaded,
                                partAddRequest.item);
                    }
                    loadingParts.clear();
                };
                ObjectHelper.requireNonNull(onLoaded, "onSuccess is null");
                // doOnSuccess runs onLoaded before the subscriber in subscribeAndRun dequeues, so
                // the next queued action starts only after the display commands have been issued.
                final Single loadOperation = fetchOperation.doOnSuccess(onLoaded);
                final Consumer<Throwable> onError = error -> {
                    if (!isAttached()) {
                        return;
                    }
                    System.out.println("Configurator parts : error.");
                    // The parts are copied before the set is cleared, because onPartError iterates
                    // the list it receives. The request's resetActions then run in their stored
                    // order.
                    onPartLoadingError(error, partAddRequest.configuration.instanceId(), Lists.newArrayList(loadingParts), partAddRequest.item);
                    loadingParts.clear();
                    for (final Runnable creationError : partAddRequest.resetActions) {
                        creationError.run();
                    }
                };
                ObjectHelper.requireNonNull(onError, "onError is null");
                // The cleanup is passed so that disposing the load, or reset2, cancels the loading
                // states of the collected parts.
                enqueueAndRun(loadOperation.doOnError(onError), cleanup);
                break;
            }
            default: {
                // Only the requested part, if there is one, is reported, since no parts have been
                // fetched in this state.
                onPartLoadingError(new IllegalStateException("ConfiguratorModel.addPart() called when state = " + state.toString()),
                        partAddRequest.configuration.instanceId(),
                        partAddRequest.part.isPresent() ? Lists.newArrayList(partAddRequest.part.get()) : Lists.newArrayList(), partAddRequest.item);
                break;
            }
        }
    }

    /**
     * Completion callback for engine additions. In a part-loading state it ends theme loading for
     * a theme item, records each part as ADDED, cleans the cache, and refreshes the configuration
     * while telling configuration listeners that it changed. It then lets updateState choose the
     * next state from all part entries. Any other state is only logged.
     */
    private void onPartDisplayed(
            final long instanceId, final List<FurniturePart> parts,
            final Optional<PartChooserItem> descriptor) {
        switch (state) {
            case LOADING_PART_DATA:
            case LOADING_PARTS_IN_3D: {
                final Optional<Configuration> room = app.projectState.current.configuration(instanceId);
                if (room.isPresent()) {
                    if (descriptor.isPresent() && descriptor.get().type().equals(PartChooserItem.PartChooserItemType.THEME_ITEM)) {
                        room.get().themeInstance().endLoadingFor(descriptor.get().theme());
                    }
                }
                // Update the project state.
                for (final FurniturePart part : parts) {
                    // room.orNull is null when the configuration is no longer in the current
                    // project; the ADDED events are still sent with that null.
                    app.projectState.onEvent(ProjectStateEvent.ADDED, room.orNull(), part, descriptor);
                }
                cleanCache(instanceId);
                if (room.isPresent()) {
                    app.projectState.refreshConfiguration(room.get());
                    // The scene shows the changed configuration: a running screenshot script takes its shot.
                    for (final ConfigurationListener listener : app.listeners.configurationListeners) {
                        listener.onConfigurationChanged(true);
                    }
                }
                // Update the model's state.
                updateState();
                break;
            }
            default: {
                ApplicationController.getSettings().logError(ErrorReport.of(new IllegalStateException("ConfiguratorModel.onPartDisplayed() called when 3D state = " + state.toString())).withOptions(app.projectState.current).withParts(parts).report);
                break;
            }
        }
    }

    /**
     * Unloads a part, with its linked accessories, synchronously. The producer is invoked right
     * away below, and each accessory in the resulting list gets an engine removal whose callbacks
     * lead to onPartRemoved or onPartError. Outside DISPLAYED and the part-loading states it
     * reports an unloading error with an empty part list.
     */
    private void removePart(final PartRemoveRequest removeRequest) {
        final Producer<List<FurniturePart>> futures = () -> partsToUnload(removeRequest);
        switch (state) {
            case DISPLAYED:
            case LOADING_PART_DATA:
            case LOADING_PARTS_IN_3D: {
                state = ModelState.LOADING_PART_DATA;
                // WILL_UNLOAD_FROM_CACHE is sent for the request's part even when keepPart leaves
                // that part out of the list to unload.
                app.projectState.onEvent(ProjectStateEvent.WILL_UNLOAD_FROM_CACHE,
                        removeRequest.configuration, removeRequest.part, removeRequest.item);
                final Set<FurniturePart> unloadingParts = Sets.newHashSet();
                final Callback<List<FurniturePart>> onCacheUnloaded = parts -> {
                    if (!isAttached()) {
                        return;
                    }
                    // Update the project state.
                    app.projectState.onEvent(ProjectStateEvent.FINISH_CACHE_UNLOADING,
                            removeRequest.configuration, removeRequest.part, removeRequest.item);
                    // Remember the parts that will be removed.
                    unloadingParts.addAll(parts);
                    // Update the model's state.
                    state = ModelState.LOADING_PART_DATA;
                    // Only accessories are removed, and only while the engine is ready. Every
                    // other case sets the error flag and logs an invalid-part report unless the
                    // request is silent. A removal targets the 3D target of the location's first
                    // anchor, within the location's parent.
                    for (final FurniturePart part : parts) {
                        boolean errorTriggered = false;
                        switch (part.partType()) {
                            case accessory: {
                                final PartInstance.PartLocation location = part.relationship().location();
                                // Remove the models.
                                if (EngineCommands.isEngineReady()) {
                                    app.projectState.onEvent(ProjectStateEvent.WILL_REMOVE_FROM_3D, removeRequest.configuration, part, removeRequest.item);
                                    // Request engine to remove all geometries.
                                    EngineCommands.removeModels(
                                            location.firstTargetAsAnchor().targetFor3D(), removeRequest.configuration.instanceId(), location.parentId, false,
                                            () -> onPartRemoved(removeRequest.configuration.instanceId(), part, removeRequest.item),
                                            (exception) -> onPartError(exception, removeRequest.configuration.instanceId(), Lists.newArrayList(part), removeRequest.item, true, true, removeRequest.silent)
                                    );
                                } else {
                                    errorTriggered = true;
                                }
                                break;
                            }
                            default: {
                                errorTriggered = true;
                                break;
                            }
                        }
                        // Error triggered.
                        if (errorTriggered && !removeRequest.silent) {
                            ApplicationController.getSettings().logError(ErrorReport.of(new IllegalArgumentException("ConfiguratorModel.removeParts() called with invalid part"))
                                    .withOptions(app.projectState.current).withParts(Lists.newArrayList(part)).report);
                        }
                    }
                };
                // Set final callback.
                onCacheUnloaded.invoke(futures.call());
                break;
            }
            default: {
                onPartError(new IllegalStateException("ConfiguratorModel.removePart() called when state = " + state.toString()),
                        removeRequest.configuration.instanceId(), Lists.newArrayList(), removeRequest.item, false, true, removeRequest.silent);
                break;
            }
        }
    }

    /**
     * Engine callback for one removed part. In a part-loading state it records REMOVED, cleans the
     * cache, refreshes the configuration if it still exists and recomputes the state. Any other
     * state is only logged.
     */
    private void onPartRemoved(final long instanceId, final FurniturePart part, final Optional<PartChooserItem> descriptor) {
        switch (state) {
            case LOADING_PART_DATA:
            case LOADING_PARTS_IN_3D: {
                final Optional<Configuration> room = app.projectState.current.configuration(instanceId);
                app.projectState.onEvent(ProjectStateEvent.REMOVED, room.orNull(), part, descriptor);
                cleanCache(instanceId);
                if (room.isPresent()) {
                    app.projectState.refreshConfiguration(room.get());
                }
                updateState();
                break;
            }
            default: {
                ApplicationController.getSettings().logError(ErrorReport.of(new IllegalStateException("ConfiguratorModel.onPartRemoved() called when state = " + state.toString()))
                        .withOptions(app.projectState.current).withParts(Lists.newArrayList(part)).report);
                break;
            }
        }
    }

    /** Lists the part to unload with its dependent accessories. */
    private List<FurniturePart> partsToUnload(final PartRemoveRequest removeRequest) {
        // With keepPart false, the request's part comes first in the list. For an accessory, the
        // cache database is opened, the instances linked to the target ids are computed, and each
        // existing part found at one of them is added. For example, keepPart true with two linked
        // parts found returns those two, and keepPart false returns three. A part of any other
        // type yields only itself, or an empty list.
        final List<FurniturePart> parts = Lists.newArrayList();
        if (!removeRequest.keepPart) {
            parts.add(removeRequest.part);
        }
        switch (removeRequest.part.partType()) {
            case accessory: {
                final AccessoryCache accessoryCache = CacheContext.accessories();
                final Configuration configuration = removeRequest.configuration;
                final FurniturePart part = removeRequest.part;
                final List<Long> targetIds = removeRequest.targetIds;
                // The last argument of findPart is true here, while the conflict search in
                // removeConflictingParts passes false.
                final BiFunction<Configuration, PartInstance, Optional<FurniturePart>> finder = (config, partInstance) -> app.projectState.findPart(config.instanceId(),
                        partInstance, ModelType.accessory, true);
                switch (part.partType()) {
                    case accessory: {
                        final Accessory accessory = (Accessory) part;
                        accessoryCache.database.open();
                        // Each found part is cast to Accessory before being added.
                        final List<PartInstance> instances = AccessoryLoader.computePartInstances(configuration, accessory, targetIds, true);
                        final List<Accessory> linkedAccessories = Lists.newArrayList();
                        for (final PartInstance instance : instances) {
                            final Optional<FurniturePart> found = finder.apply(configuration, instance);
                            if (found.isPresent()) {
                                linkedAccessories.add((Accessory) found.get());
                            }
                        }
                        parts.addAll(linkedAccessories);
                        return parts;
                    }
                    default:
                        throw new IllegalArgumentException("Unsupported part type for item unloading : "
                                + part.partType());
                }
            }
            default:
                break;
        }
        return parts;
    }

    /**
     * The Single is subscribed at once only when its entry is the only one in the queue. Otherwise
     * it waits until each entry ahead of it has been dequeued by subscribeAndRun. For example,
     * addPart with a part enqueues the conflict removal, which starts, and then the load, which
     * waits unless the removal has already finished.
     */
    private void enqueueAndRun(final Single runnable, final Runnable cleanUp) {
        pendingActions.offer(new Pair<>(runnable, cleanUp));
        if (pendingActions.size() == 1) {
            subscribeAndRun(runnable, cleanUp);
        }
    }

    /**
     * Subscribes one queued Single and tracks the subscription under PARTS so that reset2 can
     * dispose it. Success, error and disposal all lead to dequeue, which removes this entry and
     * starts the next one. Disposal runs the cleanup first.
     */
    final void subscribeAndRun(final Single<?> runnable, final Runnable cleanUp) {
        // Removes this action from the queue and runs the next one.
        final List<Runnable> dequeueActions = Lists.newArrayList(new Runnable[]{() -> {
            // remove returns false once reset2 has cleared the queue, so no next action starts.
            // Matching relies on Pair equality between this new pair and the offered one.
            if (pendingActions.remove(new Pair<>(runnable, cleanUp))) {
                final Pair<Single, Runnable> next = pendingActions.peek();
                if (next != null) {
                    subscribeAndRun(next.first, next.second);
                }
            }
        }});
        // Runs the dequeue actions only once.
        final Runnable dequeue = () -> {
            // dequeue empties its action list after running it, so a dispose that comes after
            // success or error does not dequeue a second time.
            for (final Runnable action : dequeueActions) {
                action.run();
            }
            dequeueActions.clear();
        };
        final Action onDispose = () -> {
            if (cleanUp != null) {
                cleanUp.run();
            }
            dequeue.run();
        };
        ObjectHelper.requireNonNull(onDispose, "onDispose is null");
        app.subscriptions.track(LoadingChannel.PARTS, runnable.doOnDispose(onDispose)
                .subscribe(result -> dequeue.run(), error -> dequeue.run()));
    }

    private void onPartDisplayError(
            final Throwable throwable, final long instanceId, final List<FurniturePart> parts,
            final Optional<PartChooserItem> descriptor) {
        // Marks the parts as 3D loading errors and shows them to the user.
        onPartError(throwable, instanceId, parts, descriptor, true, false, false);
    }

    private void onPartLoadingError(
            final Throwable throwable, final long instanceId, final List<FurniturePart> parts,
            final Optional<PartChooserItem> descriptor) {
        // Marks the parts as cache loading errors and shows them to the user.
        onPartError(throwable, instanceId, parts, descriptor, false, false, false);
    }

    /**
     * @param in3d whether the error happened in the 3d engine, else in the cache.
     * @param isUnloading whether the parts were being unloaded.
     * @param swallowException Allow us to trigger all the cache
     * updates, but fail silently without displaying any error.
     */
    private void onPartError(
            final Throwable throwable, final long instanceId, final List<FurniturePart> parts,
            final Optional<PartChooserItem> descriptor, final boolean in3d, final boolean isUnloading, final boolean swallowException) {
        // Sends one error event per part, with the kind chosen by the two flags: in3d and
        // unloading give UNLOADING_IN_3D_ERROR, in3d alone LOADING_IN_3D_ERROR, unloading alone
        // UNLOADING_FROM_CACHE_ERROR, and neither LOADING_FROM_CACHE_ERROR. The state is
        // recomputed only in part-loading states. Unless the exception is swallowed, a user report
        // is logged and the part chooser selection panel is hidden.
        final Configuration room = app.projectState.current.configuration(instanceId).orNull();
        // Update the configuration model.
        for (final FurniturePart part : parts) {
            app.projectState.onEvent(in3d ? (isUnloading ? ProjectStateEvent.UNLOADING_IN_3D_ERROR : ProjectStateEvent.LOADING_IN_3D_ERROR) : (isUnloading ? ProjectStateEvent.UNLOADING_FROM_CACHE_ERROR : ProjectStateEvent.LOADING_FROM_CACHE_ERROR), room, part, descriptor);
        }
        // Update the model's state.
        switch (state) {
            case LOADING_PART_DATA:
            case LOADING_PARTS_IN_3D: {
                updateState();
                break;
            }
            default: {
                break;
            }
        }
        if (!swallowException) {
            // Create the report.
            final ErrorReport report = ErrorReport.forUser(throwable).withOptions(app.projectState.current).withParts(parts);
            // The message depends on the exception type. An AccessoryLoadException is also marked
            // as a warning, and PreloadFailedException must match the class exactly.
            if (throwable instanceof AccessoryException) {
                report.withMessage(Model.instance().text(Strings.ERROR_ON_ACCESSORY));
            } else if (throwable instanceof AccessoryLoadException) {
                report.markWarning();
                report.withMessage(Model.instance().text(Strings.ERROR_ON_ACCESSORY_NO_ROOM));
            } else if (throwable.getClass().equals(PreloadFailedException.class)) {
                report.withMessage(Model.instance().text(Strings.ERROR_ON_ELEMENT_DOWNLOAD));
            } else {
                report.withMessage(Model.instance().text(Strings.ERROR_ON_ELEMENT));
            }
            // Submit the report.
            ApplicationController.getSettings().logError(report.report);
            // Update UI.
            ApplicationController.getSettings().hidePanels(ApplicationConfig.PanelType.PART_CHOOSER_SELECTION);
        }
    }

    /**
     * Derives the model state from every part entry in two passes. Any entry still loading into or
     * unloading from the cache gives LOADING_PART_DATA. Failing that, any entry loading into or
     * unloading from 3D gives LOADING_PARTS_IN_3D. Otherwise the state becomes DISPLAYED. Cache
     * work takes priority: one entry in LOADING_IN_3D and one in UNLOADING_FROM_CACHE give
     * LOADING_PART_DATA.
     */
    private void updateState() {
        // Check if all the parts are done loading.
        boolean shouldStay = false;
        outer:
        for (final List<ProjectStateEntry> item : app.projectState.partStates.values()) {
            for (final ProjectStateEntry project : item) {
                if (ProjectStateEntry.statusOf(project).equals(ProjectStateStatus.LOADING_FROM_CACHE)
                        || ProjectStateEntry.statusOf(project).equals(ProjectStateStatus.UNLOADING_FROM_CACHE)) {
                    shouldStay = true;
                    // The labelled break ends both loops at the first match, since one busy entry
                    // is enough.
                    break outer;
                }
            }
        }
        if (shouldStay) {
            state = ModelState.LOADING_PART_DATA;
        } else {
            // Ensure all parts are either loaded or removed from 3d.
            outer3d:
            for (final List<ProjectStateEntry> item : app.projectState.partStates.values()) {
                for (final ProjectStateEntry project : item) {
                    if (ProjectStateEntry.statusOf(project).equals(ProjectStateStatus.LOADING_IN_3D)
                            || ProjectStateEntry.statusOf(project).equals(ProjectStateStatus.UNLOADING_FROM_3D)) {
                        shouldStay = true;
                        break outer3d;
                    }
                }
            }
            if (shouldStay) {
                state = ModelState.LOADING_PARTS_IN_3D;
            } else {
                // Unmark that a load is in progress.
                state = ModelState.DISPLAYED;
            }
        }
    }

    /** Cleans the cache for the given configuration, if it is still known. */
    private void cleanCache(final long instanceId) {
        // Does nothing when the configuration has left the current project.
        final Optional<Configuration> room = app.projectState.current.configuration(instanceId);
        if (room.isPresent()) {
            CacheContext.configurationCleaner().clean(room.get());
        }
    }

    /**
     * Starts a full project load. A project load in LOADING_DATA or LOADING_IN_3D is aborted with
     * reset2 first, while WAITING_FOR_3D and the part states are not. The options become pending,
     * the mode may switch, and the state becomes LOADING_DATA behind a loading dialog whose cancel
     * runs reset2. The configurations are then split into classic and parametric inputs, and a
     * LoadResult is built inside awaitDownloads on the MODELS channel.
     */
    public final void onProjectRequest(final ConfigLoadOptions options) {
        // Abort the running loading.
        switch (ConfiguratorModel.this.state) {
            case LOADING_DATA:
            case LOADING_IN_3D:
                reset2();
                // Dismiss all dialogs.
                ConfiguratorModel.this.app.dialogs.releaseStates();
                break;
            default:
                break;
        }
        // Flag the new options.
        app.projectState.pending = options;
        // The result is ignored here. When the mode does switch, switchModeIfNeeded has cleared
        // forcedMode3d and stored these same options as pending.
        switchModeIfNeeded(options);
        // An additive load in a mode that does not display rooms hides the room configuration of
        // the incoming project.
        if (options.loadMode.isAdditive() && !app.projectState.mode.displayRoomConfiguration()) {
            options.project.hideRoomConfiguration();
        }
        // Prepare models data.
        state = ModelState.LOADING_DATA;
        app.dialogs.startLoading(app.projectState.mode, Optional.of((ActionCallback) ConfiguratorModel.this::reset2));
        // Progress is only printed, as an integer percentage: 3 loaded of 4 prints 75, and 1 of 3
        // prints 33 because the division truncates.
        final ConfigurationPreloader.ProgressAccumulator loadingProgress = new ConfigurationPreloader.ProgressAccumulator(
                (total, loaded) -> System.out.println("Downloading furniture data : " + 100L * loaded / total));
        final List<Configuration> configurations = new ArrayList<>(5);
        configurations.addAll(options.project.allConfigurations());
        final List whiteBackgrounds = Lists.newArrayList();
        // Only a server-capture environment adds its capture photo, as a document, to the white
        // backgrounds. Both get() calls assume a value is present.
        if (options.project.environment().type().equals(EnvironmentType.SERVER_CAPTURE)) {
            final ServerCapture capture = (ServerCapture) options.project.environment().serverCaptures()
                    .capture()
                    .get();
            whiteBackgrounds.add(((Photo) capture.photo().get()).asDocument());
        }
        final List<Configuration> configurationsAsAccessories = Lists.newArrayListWithCapacity(2);
        final Map<Configuration, List<Accessory>> accessories = Maps.newHashMapWithExpectedSize(10);
        final Map<Configuration, List<Pair<Shade, InstanceState>>> levelShades = Maps.newHashMapWithExpectedSize(6);
        final List<Configuration> parametricConfigurationsAsAccessories = Lists.newArrayListWithCapacity(2);
        final Map<Configuration, List<Accessory>> parametricAccessories = Maps.newHashMapWithExpectedSize(10);
        final Map<Configuration, List<Pair<Shade, InstanceState>>> parametricLevelShades = Maps.newHashMapWithExpectedSize(6);
        // Each configuration goes into exactly one group according to isParametric. Its entry
        // lists all of its accessories, plus its shades each paired with the instance state of the
        // shade's parent location.
        for (final Configuration configuration : configurations) {
            final List<Configuration> owner;
            final Map<Configuration, List<Accessory>> furnitures;
            final Map<Configuration, List<Pair<Shade, InstanceState>>> shades;
            if (configuration.isParametric()) {
                owner = parametricConfigurationsAsAccessories;
                furnitures = parametricAccessories;
                shades = parametricLevelShades;
            } else {
                owner = configurationsAsAccessories;
                furnitures = accessories;
                shades = levelShades;
            }
            owner.add(configuration);
            furnitures.put(configuration, Lists.newArrayList(configuration.accessories().values()));
            List<Pair<Shade, InstanceState>> shadesForConfig = Lists.newArrayList();
            for (Shade shade : configuration.shades().values()) {
                shadesForConfig.add(new Pair(shade, configuration.instanceState(shade.relationship().location().parentId)));
            }
            shades.put(configuration, shadesForConfig);
        }
        // Read here from the options rather than inside the background Single.
        final boolean automaticPositioning = options.loadMode.automaticPositioning();
        app.subscriptions.track(LoadingChannel.MODELS,
                ConfigurationPreloader.awaitDownloads(
                        loadingProgress,
                        Single.<LoadResult>create(emitter -> {
                            try {
                                final LoadResult loadResult = ConfigurationBuilder.build(configurationsAsAccessories,
                                        accessories, levelShades,
                                        parametricConfigurationsAsAccessories,
                                        parametricAccessories, parametricLevelShades,
                                        whiteBackgrounds, automaticPositioning);
                                if (!emitter.isDisposed()) {
                                    emitter.onSuccess(loadResult);
                                }
                            } catch (Exception e) {
                                if (!RetryTransformer.classify(e).first.equals(RetryTransformer.RetryAction.SILENCE)) {
                                    emitter.onError(e);
                                }
                            }
                        })
                ).subscribe(
                        loadResult -> {
                            // Only LOADING_DATA accepts the result. With 3D not loaded, the result
                            // is stored and the state waits for onFinishLoading3dMode. With 3D
                            // loaded, the pending options are copied, reset and applied at once.
                            // Any other state reports an error using the pending options.
                            switch (state) {
                                case LOADING_DATA:
                                    switch (state3d) {
                                        case NOT_LOADED: {
                                            state = ModelState.WAITING_FOR_3D;
                                            app.projectState.loadResult.copyFrom(loadResult);
                                            break;
                                        }
                                        case LOADED: {
                                            // Everything's there, let's apply the state.
                                            state = ModelState.LOADING_IN_3D;
                                            app.projectState.loadResult.copyFrom(loadResult);
                                            final ConfigLoadOptions displayState = app.projectState.pending.copy();
                                            app.projectState.pending.reset();
                                            applyDisplayState(displayState);
                                            break;
                                        }
                                    }
                                    break;
                                default: {
                                    onModelLoadingError(
                                            new IllegalStateException("ConfiguratorModel.on3dDataLoaded() called when state = " + state.toString()),
                                            Strings.ERROR_ON_MODEL,
                                            app.projectState.pending
                                    );
                                    break;
                                }
                            }
                        },
                        error -> onModelLoadingError(
                                error,
                                error.getClass().equals(PreloadFailedException.class) ?
                                        Strings.ERROR_ON_MODEL_DOWNLOAD :
                                        Strings.ERROR_ON_MODEL,
                                options
                        )
                )
        );
    }

    /**
     * Applies loaded data to the scene. Points of interest are disabled first, and the rest runs
     * only if the engine is ready and no mode switch is needed. In that case it may set the
     * capture camera and mask, loads a whitepage draft, removes the configurations the options
     * replace, and adds new models for additive loads. It ends in onStateLoaded, either now or
     * from engine callbacks.
     */
    private void applyDisplayState(final ConfigLoadOptions options) {
        app.uiState.setPoicEnabled(false, true);
        app.uiState.setPoiiEnabled(false, true);
        if (EngineCommands.isEngineReady()
                && !switchModeIfNeeded(options)) {
            // && binds tighter than ||. The camera is kept for a non-clean load that changes
            // furniture, or in any mode that does not display captures. A clean load in a capture
            // mode therefore goes on to load the camera.
            if (!options.loadMode.isClean() && options.loadMode.changesFurnitures() || !app.projectState.mode.displayCapture()) {
                // When loading, keep the current camera.
            } else {
                // Load the camera position at start or when forcing it.
                final Optional oldCapture, newCapture;
                final Optional oldCaptureMask;
                // The old capture is read only in a capture mode without a forced reload. A forced
                // reload leaves it absent, so the capture counts as changed.
                if (app.projectState.mode.displayCapture() && !app.projectState.forceCaptureReload) {
                    final EnvironmentManager oldEnvironment = app.projectState.current.project.environment();
                    switch (oldEnvironment.type()) {
                        case SERVER_CAPTURE:
                            oldCapture = oldEnvironment.serverCaptures().capture();
                            oldCaptureMask = Optional.absent();
                            break;
                        case USER_CAPTURE:
                            oldCapture = oldEnvironment.userCaptures().capture();
                            if (oldCapture.isPresent()) {
                                oldCaptureMask = Optional.fromNullable(((BaseCapture) oldCapture.get()).mask());
                            } else {
                                oldCaptureMask = Optional.absent();
                            }
                            break;
                        case WHITEPAGE_CAPTURE:
                            oldCapture = oldEnvironment.whitePageCaptures().capture();
                            if (oldCapture.isPresent()) {
                                oldCaptureMask = Optional.fromNullable(((BaseCapture) oldCapture.get()).mask());
                            } else {
                                oldCaptureMask = Optional.absent();
                            }
                            break;
                        default: {
                            oldCapture = Optional.absent();
                            oldCaptureMask = Optional.absent();
                            break;
                        }
                    }
                } else {
                    oldCapture = Optional.absent();
                    oldCaptureMask = Optional.absent();
                }
                final EnvironmentManager environment = options.project.environment();
                switch (environment.type()) {
                    case USER_CAPTURE:
                        newCapture = environment.userCaptures().capture();
                        break;
                    case SERVER_CAPTURE:
                        newCapture = environment.serverCaptures().capture();
                        break;
                    case WHITEPAGE_CAPTURE:
                        newCapture = environment.whitePageCaptures().capture();
                        break;
                    default:
                        newCapture = Optional.absent();
                        break;
                }
                // The new capture must have a photo to display; otherwise an invalid capture error
                // is reported and the camera is left alone.
                if (newCapture.isPresent() && ((Capture) newCapture.get()).photoToDisplay().isPresent()) {
                    final BaseCapture base;
                    final boolean captureHasChanged;
                    // The capture counts as changed unless an old capture exists and shows an
                    // equal photo.
                    if (!(oldCapture.isPresent() && Comparisons.equal(((Capture) newCapture.get()).photoToDisplay(), ((Capture) oldCapture.get()).photoToDisplay()))) {
                        captureHasChanged = true;
                    } else {
                        captureHasChanged = false;
                    }
                    // A server capture always sets its camera, from focal length, sensor height,
                    // position, rotation and the photo as background, and clears the mask, whether
                    // or not it changed. The reload flag is cleared only when this succeeds.
                    switch (environment.type()) {
                        case SERVER_CAPTURE:
                            base = null;
                            final CameraParams captureCamera = new CameraParams();
                            final ServerCapture capture = (ServerCapture) newCapture.get();
                            try {
                                captureCamera.distance = capture.focalLength().floatValue();
                                captureCamera.height = capture.sensorHeight().floatValue();
                                captureCamera.position = GdxConverter.toVector3(capture.position());
                                captureCamera.rotation = GdxConverter.toQuaternion(capture.rotation());
                                captureCamera.background = new Pixmap(new FileHandle(capture.photoToDisplay().get()));
                                // No capture mask for server captures.
                                EngineCommands.setCaptureCamera(captureCamera);
                                EngineCommands.setMask((Pixmap) null);
                                app.projectState.forceCaptureReload = false;
                            } catch (Exception e) {
                                onModelLoadingError(e, Strings.ERROR_PROJECT_INVALID, options);
                            }
                            break;
                        case USER_CAPTURE:
                            base = (BaseCapture) newCapture.get();
                            break;
                        case WHITEPAGE_CAPTURE:
                            base = (BaseCapture) newCapture.get();
                            break;
                        default:
                            base = null;
                            break;
                    }
                    // base is non-null only for user and whitepage captures, which use the scene
                    // observer camera and may carry a mask.
                    if (base != null) {
                        // Fill the camera configuration.
                        final SceneObserver config = new SceneObserver();
                        // Compute if we need to reset the camera.
                        final boolean cameraMoved;
                        if (captureHasChanged) {
                            // We always reset the camera if the capture was changed.
                            cameraMoved = true;
                        } else if (Comparisons.equal(base.mask(), oldCaptureMask)) {
                            // We don't move the camera if neither the mask nor the capture has changed.
                            cameraMoved = false;
                        } else {
                            // We move the camera anytime the mask has changed.
                            cameraMoved = true;
                        }
                        // Load the capture data into the engine.
                        if (cameraMoved) {
                            try {
                                config.direction = GdxConverter.toVector3(base.getCameraDirection());
                                config.fieldOfView = (float) base.getFov();
                                config.position = GdxConverter.toVector3(base.getCameraPosition());
                                config.up = GdxConverter.toVector3(base.getCameraUp());
                                config.screenshot = new Pixmap(new FileHandle(base.photoToDisplay().get()));
                                EngineCommands.setCameraParams(null, config);
                                // The mask image is loaded only when the mask is valid; otherwise
                                // the engine mask is cleared.
                                EngineCommands.setMask((base.mask().isValid() ? new Pixmap(new FileHandle(base.mask().maskAsImage.get())) : null));
                                app.projectState.forceCaptureReload = false;
                            } catch (Exception e) {
                                onModelLoadingError(e, Strings.ERROR_PROJECT_INVALID, options);
                            }
                        }
                    }
                } else {
                    app.reportError(new IllegalStateException("Invalid project capture"));
                }
            }
            // Load the whitepage draft.
            if (!options.project.environment().whitePageDraft().isEmpty() && app.projectState.mode.displayWhitepageDrafts()) {
                // The draft is loaded only when it is not empty and the mode displays whitepage
                // drafts. A failure is reported, but loading goes on.
                try {
                    app.captureState.getStandardProcessor().loadDraft(options.project.environment().whitePageDraft());
                } catch (Exception e) {
                    onModelLoadingError(e, Strings.ERROR_PROJECT_INVALID, options);
                }
            }
            // Load furnitures.
            if (!removeConfigurations(options)) {
                // Models are added only for additive loads that change furniture and have models.
                // pendingLoads is raised to at least zero and incremented once per apply. For
                // example, -1 left by earlier direct calls becomes 0 and then 1. In every other
                // case onStateLoaded runs at once.
                final boolean waitForMessage;
                if (!options.loadMode.isAdditive() || !options.loadMode.changesFurnitures()) {
                    waitForMessage = false;
                } else {
                    final LoadResult result = this.app.projectState.loadResult;
                    if (result.hasModels()) {
                        waitForMessage = true;
                        pendingLoads = Math.max(0, pendingLoads);
                        pendingLoads++;
                        if (result.hasClassicModels()) {
                            // With both kinds of models, only the parametric add calls
                            // onStateLoaded, so there is one completion for the single increment
                            // above.
                            final EngineCommands.CompletionCallback mainCallback = result.hasParametricModels() ? null : () -> onStateLoaded(options);
                            EngineCommands.addModels(result.classicModels, options.loadMode.isReplacement(), mainCallback,
                                    (error) -> onModelDisplayError(error, Strings.ERROR_ON_MODEL, options));
                        }
                        if (result.hasParametricModels()) {
                            final EngineCommands.CompletionCallback mainCallback = () -> onStateLoaded(options);
                            EngineCommands.addParametricModels(result.parametricModels, mainCallback,
                                    (error) -> onModelDisplayError(error, Strings.ERROR_ON_MODEL, options));
                        }
                    } else {
                        waitForMessage = false;
                    }
                }
                if (!waitForMessage) {
                    onStateLoaded(options);
                }
            }
        }
    }

    /**
     * With no loads pending, the state becomes DISPLAYED and dialogs are cleared; otherwise it
     * stays LOADING_IN_3D for the other adds. A PlacementException replaces the message with the
     * no-room one. Nothing is reported while detached.
     */
    private void onModelLoadingError(final Throwable throwable, Strings messageId, final ConfigLoadOptions options) {
        if (pendingLoads <= 0) {
            state = ModelState.DISPLAYED;
            if (isAttached()) {
                app.dialogs.clearStates();
            }
        } else {
            state = ModelState.LOADING_IN_3D;
        }
        // Customize message dynamically if there is no room for the model.
        if (throwable instanceof PlacementException) {
            messageId = Strings.ERROR_ON_MODEL_NO_ROOM;
        }
        // Create and send the report.
        if (isAttached()) {
            ApplicationController.getSettings().logError(ErrorReport.forUser(throwable).withMessage(Model.instance().text(messageId)).withOptions(options).report);
        }
    }

    private void onModelDisplayError(final Throwable throwable, final Strings messageId, final ConfigLoadOptions options) {
        // Decremented first, so the failing add counts as finished: a count of 1 drops to 0 and
        // onModelLoadingError then sets DISPLAYED.
        pendingLoads--;
        onModelLoadingError(throwable, messageId, options);
    }

    /**
     * A removal failure ends any load in progress: the state becomes DISPLAYED and dialogs are
     * cleared before the report is logged.
     */
    private void onModelRemoveError(final Throwable throwable, final ConfigLoadOptions options) {
        state = ModelState.DISPLAYED;
        app.dialogs.clearStates();
        ApplicationController.getSettings().logError(ErrorReport.forUser(throwable).withMessage(Model.instance().text(Strings.ERROR_ON_MODEL_REMOVE)).withOptions(app.projectState.current).withOptions(options).report);
    }

    /** Switches the 3d mode if the options require another one; returns whether it was switched. */
    private boolean switchModeIfNeeded(final ConfigLoadOptions options) {
        // A forced mode wins. A clean load resolves the mode through the helper: user and
        // whitepage captures also force a capture reload, and any other type not listed keeps the
        // current mode when capture display would not change. A non-clean load without a forced
        // mode never switches. For example, a clean server-capture load in a mode that already
        // displays captures gives null.
        Mode3d nextMode;
        if (options.forcedMode3d.isPresent()) {
            nextMode = options.forcedMode3d.get();
        } else if (options.loadMode.isClean()) {
            nextMode = ConfiguratorHelper.resolveMode3d(options);
            switch (options.project.environment().type()) {
                case USER_CAPTURE:
                case WHITEPAGE_CAPTURE:
                    app.projectState.forceCaptureReload = true;
                    break;
                case ROOM_3D:
                case WHITEPAGE_DRAFT:
                    break;
                default:
                    if (nextMode.displayCapture() == app.projectState.mode.displayCapture()) {
                        // Nothing changed for captures.
                        nextMode = null;
                    }
                    break;
            }
        } else {
            // Nothing's changed.
            nextMode = null;
        }
        final boolean switchingMode;
        if (nextMode != null && nextMode != app.projectState.mode) {
            // Switch mode3d and keep the options for later.
            options.forcedMode3d = Optional.absent();
            app.projectState.pending = options;
            app.setMode(nextMode);
            switchingMode = true;
        } else {
            switchingMode = false;
        }
        return switchingMode;
    }

    /** Removes the configurations to change from the engine; returns whether the state will be loaded once done. */
    private boolean removeConfigurations(final ConfigLoadOptions options) {
        // Acts only when the load changes furniture. A clean load removes every current
        // configuration. Otherwise, the current room configuration is removed only when rooms are
        // shown, the load is additive and the incoming project also has a displayed room. A
        // negative load adds its removed configurations. The return value is true for non-additive
        // loads, which tells applyDisplayState that onStateLoaded will run from here and that no
        // models should be added.
        final boolean ended;
        if (options.loadMode.changesFurnitures()) {
            final List<Configuration> added = Lists.newArrayList();
            // Whether we'll process the models or not, we should forward at the end.
            ended = !options.loadMode.isAdditive();
            if (options.loadMode.isClean()) {
                added.addAll(app.projectState.current.project.allConfigurations());
            } else {
                final Optional<Configuration> previous = options.project.roomConfiguration(false);
                final Optional<Configuration> next = app.projectState.current.project.roomConfiguration(false);
                if (next.isPresent() && app.projectState.mode.displayRoomConfiguration()) {
                    if (options.loadMode.isAdditive() && previous.isPresent()) {
                        added.add(next.get());
                    }
                }
            }
            if (options.loadMode.isNegative()) {
                added.addAll(options.removedConfigurations);
            }
            final boolean replacement = options.loadMode.isReplacement();
            // Remove the configurations from the engine.
            if (!added.isEmpty()) {
                // Only the last removal carries the completion callback. For example, a non-clean,
                // non-additive negative load removing A and B sends A with no callback, and B's
                // completion calls onStateLoaded.
                for (int i = 0; i < added.size(); i++) {
                    final long instanceId = added.get(i).instanceId();
                    if (i == added.size() - 1) {
                        EngineCommands.removeModels(null, instanceId, -1, replacement, () -> {
                            // Forward the last model's end callback if we don't add any furniture (otherwise it will be called later).
                            if (ended) {
                                onStateLoaded(options);
                            }
                        }, error -> onModelRemoveError(error, options));
                    } else {
                        EngineCommands.removeModels(null, instanceId, -1, replacement, null, error -> onModelRemoveError(error, options));
                    }
                }
            } else {
                // With nothing to remove, a non-additive load finishes at once.
                if (ended) {
                    onStateLoaded(options);
                }
            }
        } else {
            ended = false;
        }
        return ended;
    }

    /**
     * Always decrements pendingLoads. In LOADING_DATA it only saves the options. In LOADING_IN_3D
     * it reaches DISPLAYED once no loads are pending, saves the options, opens a 360 view that was
     * waiting for furniture, and stores the current state under STATE_TO_LOAD. It releases dialogs
     * when nothing is pending and then handles the point of interest or the camera. Other states
     * are logged.
     */
    private void onStateLoaded(final ConfigLoadOptions options) {
        // Releases pendingLoads.
        pendingLoads--;
        switch (state) {
            case LOADING_DATA: {
                // Save the project options.
                app.projectState.applyOptions(options);
                // The state is set to the value it already has, so a project still loading data
                // keeps waiting for its own load.
                state = ModelState.LOADING_DATA;
                break;
            }
            case LOADING_IN_3D: {
                // Update state if needs to.
                if (pendingLoads <= 0) {
                    state = ModelState.DISPLAYED;
                } else {
                    state = ModelState.LOADING_IN_3D;
                }
                app.projectState.applyOptions(options);
                // Open the 360 view if it waits for the furniture.
                final ViewStateController view360 = app.timers;
                if (view360.presenter != null && view360.presenter.getProjectState().viewState.equals(ViewStateController.ViewState.WAITING_FOR_FURNITURE_360)) {
                    view360.setViewState(ViewStateController.ViewState.VIEW_360_OPENED);
                }
                app.state.put(StateKey.STATE_TO_LOAD, app.projectState.current);
                if (pendingLoads <= 0) {
                    app.dialogs.releaseStates();
                }
                // POIC is enabled only when the startup setting is on and a clean load has a
                // startup point of interest.
                final boolean enablePOICOnLoad = ApplicationController.getSettings().isBooleanEnabled(ApplicationConfig.BooleanSetting.ENABLE_POIC_AT_STARTUP);
                final boolean enablePOIC;
                if (enablePOICOnLoad) {
                    if (options.loadMode.isClean() && options.startupPoi().isPresent()) {
                        enablePOIC = true;
                    } else {
                        enablePOIC = false;
                    }
                } else {
                    enablePOIC = false;
                }
                if (enablePOIC) {
                    // Reset the POIC, then schedule its enabling.
                    EngineCommands.setPoicLevel(0.0F);
                    // The level is set to zero now, and enabling follows after the delay on the
                    // computation scheduler, tracked under its own key so it can be disposed.
                    final Disposable observer = Completable.complete()
                            .delay(POIC_ENABLING_DELAY_MS, TimeUnit.MILLISECONDS, Schedulers.computation())
                            .subscribe(() -> ConfiguratorModel.this.app.uiState.setPoicEnabled(true, true));
                    app.subscriptions.track("POIC_ENABLING_STARTUP", observer);
                } else {
                    // Otherwise, in a mode that does not use the camera, the current options may
                    // request a camera move: to the point of interest while editing, or a reset
                    // when not.
                    if(!app.projectState.mode.useCamera()) {
                        // Move the camera if the current options request it.
                        if (app.projectState.current.updateCamera) {
                            if (ApplicationController.getSettings().isEditing()) {
                                EngineCommands.moveCameraTo(app.projectState.pointOfInterest);
                            } else {
                                EngineCommands.resetCamera();
                            }
                        }
                    }
                }
                break;
            }
            default: {
                ApplicationController.getSettings().logError(ErrorReport.of(new IllegalStateException("ConfiguratorModel.onStateLoaded() called when model state = " + state.toString())).withOptions(app.projectState.current).report);
                break;
            }
        }
    }

}
