/*
 * Runs the 3D project screen: it owns the helper controllers as public fields, keeps the project
 * state, and turns scene events and UI actions into mode changes, toolbox changes and load
 * requests. setParameters gives each helper a reference back to this presenter, start and stop
 * switch the timers, the overlay and script listening on and off, and dispose resets every helper.
 * After each scene load, onSceneLoaded subscribes to the SceneLoader event streams of the current
 * mode under Subscription keys and disposes the previous mode's streams. Configuration changes
 * never edit the scene directly: each load method builds a ConfigLoadOptions from
 * projectState.current and hands it to loader.onProjectRequest. Most UI actions are handled in
 * onAction; the rest fall through to the registered ActionSource listeners.
 */
package com.talrerel.osmose.core.app.toolbox;

import com.talrerel.osmose.core.app.services.toolbox.ConfigurationService;
import com.talrerel.osmose.core.controller.ui.configurator.state.StateKey;
import com.talrerel.osmose.core.configurator2.TaskScheduler;
import com.talrerel.osmose.core.configurator.ScreenshotStateTracker;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.math.Quaternion;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.utils.LongArray;
import com.google.common.base.Optional;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.talrerel.common.drawing.path.PathPoints;
import com.talrerel.osmose.ar.core.tracking.ArState;
import com.talrerel.osmose.core.analytics.ApplicationConfig;
import com.talrerel.osmose.core.analytics.ApplicationController;
import com.talrerel.osmose.core.analytics.ProductAnalytics;
import com.talrerel.osmose.core.app.error.ErrorReport;
import com.talrerel.osmose.core.app.exceptions.UserException;
import com.talrerel.osmose.core.app.listeners.AccessoryListener;
import com.talrerel.osmose.core.app.listeners.ActionSource;
import com.talrerel.osmose.core.app.listeners.ConfigurationListener;
import com.talrerel.osmose.core.app.listeners.DataListener;
import com.talrerel.osmose.core.app.listeners.ExportListener;
import com.talrerel.osmose.core.app.listeners.ExposurePreviewListener;
import com.talrerel.osmose.core.app.listeners.FrameListener;
import com.talrerel.osmose.core.app.listeners.InteractionListener;
import com.talrerel.osmose.core.app.listeners.ModelViewListener;
import com.talrerel.osmose.core.app.listeners.ProjectListener;
import com.talrerel.osmose.core.app.listeners.SceneListener;
import com.talrerel.osmose.core.app.listeners.ScreenshotListener;
import com.talrerel.osmose.core.app.listeners.StateListener;
import com.talrerel.osmose.core.app.listeners.ViewListener;
import com.talrerel.osmose.core.lifecycle.BaseLifecycle;
import com.talrerel.osmose.core.configurator.ConfiguratorModel;
import com.talrerel.osmose.core.configurator.ScreenshotStateTracker.BusyReason;
import com.talrerel.osmose.core.configurator.ListenerRegistry;
import com.talrerel.osmose.core.configurator.OverlayState;
import com.talrerel.osmose.core.configurator.ScriptController;
import com.talrerel.osmose.core.configurator.ViewStateController;
import com.talrerel.osmose.core.app.config.ConfigLoadOptions;
import com.talrerel.osmose.core.app.state.ProjectState;
import com.talrerel.osmose.core.configurator2.GdxConverter;
import com.talrerel.osmose.core.configurator2.ObservableAdapter;
import com.talrerel.osmose.core.configurator2.ScreenshotFileFunction;
import com.talrerel.osmose.core.configurator2.ScreenshotGenerator;
import com.talrerel.osmose.core.configurator2.UserCaptureFunction;
import com.talrerel.osmose.core.controller.tools.parts.PartAddRequest;
import com.talrerel.osmose.core.cache.CacheContext;
import com.talrerel.osmose.core.cache.sync.DatabaseCache;
import com.talrerel.osmose.core.database.exceptions.MarkerSetNotFoundException;
import com.talrerel.osmose.core.cache.ThemeRepository;
import com.talrerel.osmose.core.cache.managers.PartManager;
import com.talrerel.osmose.core.capture.persistence.CaptureManager;
import com.talrerel.osmose.core.capture.persistence.MaskSaveTask;
import com.talrerel.osmose.core.content.download.DownloadMode;
import com.talrerel.osmose.core.database.tables.PointOfInformationTable;
import com.talrerel.osmose.core.files.FileCache;
import com.talrerel.osmose.core.model.application.Model;
import com.talrerel.osmose.core.model.enums.application.DirectoryType;
import com.talrerel.osmose.core.model.enums.application.Strings;
import com.talrerel.osmose.core.model.enums.enums_3d.Mode3d;
import com.talrerel.osmose.core.model.enums.project.EnvironmentType;
import com.talrerel.osmose.core.model.interfaces.parts.FurniturePart;
import com.talrerel.osmose.core.model.interfaces.parts.PartInstance;
import com.talrerel.osmose.core.model.objects.runtime.Configuration;
import com.talrerel.osmose.core.model.objects.runtime.PartChooserItem;
import com.talrerel.osmose.core.model.objects.runtime.Project;
import com.talrerel.osmose.core.model.objects.runtime.environments.EnvironmentManager;
import com.talrerel.osmose.core.model.objects.runtime.environments.captures.BaseCapture;
import com.talrerel.osmose.core.model.objects.runtime.environments.captures.UserCapture;
import com.talrerel.osmose.core.model.objects.server.Accessory;
import com.talrerel.osmose.core.model.objects.server.PointOfInformation;
import com.talrerel.osmose.core.model.objects.server.Theme;
import com.talrerel.osmose.core.util.Pair;
import com.talrerel.osmose.core.utils.geometry.MaskData;
import com.talrerel.osmose.core.utils.data.Rotation;
import com.talrerel.osmose.core.utils.data.Transform;
import com.talrerel.osmose.core.e.geometry.Vector3f;
import com.talrerel.osmose.visualization.gdxengine.editor.mask.MaskResult;
import com.talrerel.osmose.visualization.gdxengine.editor.state.EditorState;
import com.talrerel.osmose.visualization.gdxengine.pagetouch.PixelPoint;
import com.talrerel.osmose.visualization.gdxengine.layout.OverlayTracker;
import com.talrerel.osmose.visualization.gdxengine.layout.ModelScene;
import com.talrerel.osmose.visualization.gdxengine.interfaces.Model3D;
import com.talrerel.osmose.visualization.gdxengine.interfaces.VerticalityResult;
import com.talrerel.osmose.visualization.gdxengine.util.PhysicsMode;
import com.talrerel.osmose.visualization.gdxengine.rendering.shadows.ShadowSettings;
import com.talrerel.osmose.visualization.gdxengine.scene.SceneLoader;

import io.reactivex.BackpressureStrategy;
import io.reactivex.Completable;
import io.reactivex.Flowable;
import io.reactivex.Single;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.Serializable;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

/**
 * In charge of a lot of things :
 *
 * <ul>
 *   <li>Storing the current configuration
 *   <li>Storing states (currently picked configuration, current capture, etc.)
 *   <li>Displaying the project
 *   <li>Displaying the correct toolbox (toolbox panel and top panel)
 * </ul>
 */
public final class ProjectPresenter extends BaseLifecycle
    implements CaptureStateStore, ConfigurationService {
  /**
   * Adds the object to the registry list of each listener interface it implements, so one object
   * can land in several lists and get several kinds of callbacks. For example, an object that is
   * both a StateListener and a FrameListener is added to both lists. An object that implements
   * none of these interfaces is ignored without error. Every check is a separate if, not an
   * else-if, so one match never stops the later checks.
   */
  @Override
  public final void registerListener(final Object listener) {
    final ListenerRegistry registry = listeners;
    if (listener instanceof StateListener) {
      registry.stateListeners.add((StateListener) listener);
    }
    if (listener instanceof DataListener) {
      registry.dataListeners.add((DataListener) listener);
    }
    if (listener instanceof ConfigurationListener) {
      registry.configurationListeners.add((ConfigurationListener) listener);
    }
    if (listener instanceof ProjectListener) {
      registry.projectListeners.add((ProjectListener) listener);
    }
    if (listener instanceof ActionSource) {
      registry.actionListeners.add((ActionSource) listener);
    }
    if (listener instanceof AccessoryListener) {
      registry.accessoryListeners.add((AccessoryListener) listener);
    }
    if (listener instanceof SceneListener) {
      registry.sceneListeners.add((SceneListener) listener);
    }
    if (listener instanceof InteractionListener) {
      registry.interactionListeners.add((InteractionListener) listener);
    }
    if (listener instanceof ModelViewListener) {
      registry.modelViewListeners.add((ModelViewListener) listener);
    }
    if (listener instanceof ViewListener) {
      registry.viewListeners.add((ViewListener) listener);
    }
    if (listener instanceof FrameListener) {
      registry.frameListeners.add((FrameListener) listener);
    }
    if (listener instanceof ExportListener) {
      registry.exportListeners.add((ExportListener) listener);
    }
    if (listener instanceof ScreenshotListener) {
      registry.screenshotListeners.add((ScreenshotListener) listener);
    }
    if (listener instanceof ExposurePreviewListener) {
      registry.exposureListeners.add((ExposurePreviewListener) listener);
    }
  }

  @Override
  public final void unregisterListener(final Object listener) {
    // Null is ignored here because Guava's Optional.of throws on null. dispose calls the same
    // registry method with Optional.absent() instead.
    if (listener != null) {
      listeners.removeListener(Optional.of(listener));
    }
  }

  @Override
  public final OpenAvailability getOpenAvailability() {
    final OpenAvailability availability;
    // The open action is offered only when the AR requirement is REQUIRED or REQUIRED_WITH_PHOTOS;
    // every other requirement hides it.
    switch (ApplicationController.getSettings().arRequirement()) {
      case REQUIRED:
      case REQUIRED_WITH_PHOTOS:
        // Within those two requirements it is ENABLED while the cache still reports files to
        // download for DownloadMode.ALL, and DISABLED once nothing is left to download.
        availability =
            !CacheContext.instance().hasFilesToDownload(DownloadMode.ALL)
                ? OpenAvailability.DISABLED
                : OpenAvailability.ENABLED;
        break;
      default:
        availability = OpenAvailability.HIDDEN;
        break;
    }
    return availability;
  }

  @Override
  public final CaptureStateStore getSelf() {
    // Returns this presenter as its own CaptureStateStore view.
    return this;
  }

  @Override
  public final CaptureControl getCaptureState() {
    return captureState;
  }

  @Override
  public final PartChooserRepository getPartChooser() {
    // The part chooser repository is served by the PartChooserProvider field named toolbox, not by
    // the toolbox UI state.
    return toolbox;
  }

  @Override
  public final CaptureFileProvider getScreenshots() {
    return screenshots;
  }

  @Override
  public final Toolbox getToolbox() {
    // The Toolbox interface is served by the ToolboxController held in uiState. It is a different
    // object from the field named toolbox.
    return uiState;
  }

  // region Fields

  /** Delay before an external state handed in while started is applied. */
  private static final long EXTERNAL_STATE_DELAY_MS = 300L;

  /** State of the underlying overlay. */
  public final OverlayState overlay = new OverlayState();

  /** Stuff related to capture management. */
  public final CaptureControlImpl captureState = new CaptureControlImpl();

  /** Cache for listeners. */
  public final ListenerRegistry listeners = new ListenerRegistry();

  /** Overall dialog state. */
  public final ScreenshotStateTracker dialogs = new ScreenshotStateTracker();
  /** Loads the 3D models and the configurations. */
  public final ConfiguratorModel loader = new ConfiguratorModel();
  /** Access to part groups. */
  public final PartChooserProvider toolbox = new PartChooserProvider();
  /** Screenshot high-level management. */
  public final ScreenshotController screenshots = new ScreenshotController();
  /** Script generator management. */
  public final ScriptController scriptExporter = new ScriptController();
  /** Toolbox states. */
  public final ToolboxController uiState = new ToolboxController();
  /** View state and its timers. */
  public final ViewStateController timers = new ViewStateController();

  /** State for reentrance. */
  public final HashMap<Enum, Serializable> state = Maps.newHashMap();

  /** State for reentrance. */
  public Optional<Map<Enum, Serializable>> pendingState =
      Optional.absent();

  /** Calls project events on loading. */
  private final ProjectState.Callbacks listener;

  /** Central state for the project view. */
  public final ProjectState projectState;

  /**
   * The callbacks object needs a presenter reference, and ProjectState needs the callbacks, so
   * they are built in this order. The callbacks constructor only stores the reference, so handing
   * it this before projectState is assigned reads no unset field.
   */
  public ProjectPresenter() {
    listener = new ProjectPresenterCallbacks(this);
    projectState = new ProjectState(listener);
  }
  // endregion

  // region BaseLifecycle

  @Override
  public final void setParameters(final Map<Enum, Serializable> parameters) {
    // Runs the base handling first, then replaces the saved state with these parameters.
    super.setParameters(parameters);
    storeState(parameters);
    // The helpers reach the presenter through these back-references. They are set on every
    // setParameters call and cleared in dispose, so they hold only between those two calls.
    final CaptureControlImpl capture = captureState;
    capture.owner = this;
    capture.exposureProcessor.attach(this);
    capture.standardProcessor.osmose = this;
    dialogs.loader = this;
    loader.app = this;
    toolbox.source = this;
    screenshots.presenter = this;
    uiState.presenter = this;
    // uiState registers itself through its own presenter reference, which is this. It lands in
    // every listener list that matches an interface ToolboxController implements, and dispose
    // unregisters it the same way.
    uiState.presenter.registerListener(uiState);

    // The marker set file is read only when nothing the AR requirement needs is left to download.
    // If the marker set is missing, the error is reported and modelLoadingConfig keeps its
    // previous value.
    if (!CacheContext.instance()
        .hasFilesToDownload(ApplicationController.getSettings().arRequirement())) {
      try {
        projectState.modelLoadingConfig =
            CacheContext.documentCache().getMarkerSetFile();
      } catch (final MarkerSetNotFoundException e) {
        ApplicationController.getSettings()
            .report(ErrorReport.of(e).report);
      }
    }

    // The opening mode comes from the parameters when the key is present. For example,
    // OPENING_MODE=AR opens straight into AR, and without the key the project opens in VIEWER. The
    // cast throws if the stored value is not a Mode3d.
    if (parameters.containsKey(StateKey.OPENING_MODE)) {
      projectState.setMode(
          (Mode3d) parameters.get(StateKey.OPENING_MODE));
    } else {
      projectState.setMode(Mode3d.VIEWER);
    }
  }

  @Override
  public final void storeState(final Map<Enum, Serializable> parameters) {
    // Replaces the whole map: a key missing from parameters is dropped, not kept from before.
    state.clear();
    state.putAll(parameters);
  }

  /** Reports a failure of the configurator with what the scene shows. */
  public final void reportError(final Exception error) {
    // Attaches projectState.current so the report carries the configuration state that is loaded.
    ApplicationController.getSettings()
        .report(ErrorReport.of(error).withState(projectState.current).report);
  }

  /** The AR tracker's state, as the AR session reports it. */
  @Override
  public final void setArState(final ArState feedState) {
    // The field is written before the callback because onTrackingChanged reads
    // projectState.arState and must see the new value.
    projectState.arState = feedState;
    projectState.callbacks.onTrackingChanged();
  }

  /** Whether the AR camera may take a photo now. */
  @Override
  public final void setCaptureAllowed(final boolean allowed) {
    // The flag is stored first, then updateListeners pushes it to the capture listeners.
    captureState.captureAllowed = allowed;
    captureState.updateListeners();
  }

  @Override
  public final void setOptionalParameters(
      final Optional<Map<Enum, Serializable>> optionalParameters) {
    // Reads back the keys that restoreState writes. Keys that restoreState always writes are cast
    // directly, while SCREENSHOT_FILE and UI_POI, written only when present, go through
    // Optional.fromNullable.
    super.setOptionalParameters(optionalParameters);
    // closeOnRestart is cleared first, so an absent map leaves it false.
    dialogs.closeOnRestart = false;
    if (optionalParameters.isPresent()) {
      dialogs.closeOnRestart =
          (Boolean)
              optionalParameters.get().get(StateKey.DIALOG_CLOSE_ON_RESTART);
      // The saved set of busy reasons replaces the active one; the two are not merged.
      dialogs.activeStates.clear();
      dialogs.activeStates.addAll(
          (Set<BusyReason>)
              optionalParameters.get().get(StateKey.DIALOG_OPENED));
    }
    // The processor gets the Optional as it is, including the absent case, so its restore runs on
    // every call.
    captureState.exposureProcessor.restoreOptionalState(optionalParameters);
    if (optionalParameters.isPresent()) {
      screenshots.file =
          Optional.fromNullable(
              (File) optionalParameters.get().get(StateKey.SCREENSHOT_FILE));
    }
    // Cleared whether or not the map is present, so a screenshot load that was running when the
    // state was saved is not treated as running after the restore.
    screenshots.loading = false;
    if (optionalParameters.isPresent()) {
      uiState.transparent =
          (Boolean)
              optionalParameters.get().get(StateKey.UI_MULTISELECTION_ENABLED);
      uiState.poicEnabled =
          (Boolean) optionalParameters.get().get(StateKey.UI_POIC_ENABLED);
      uiState.poiiEnabled =
          (Boolean) optionalParameters.get().get(StateKey.UI_POII_ENABLED);
      final Toolbox.ToolboxMode toolboxMode =
          (Toolbox.ToolboxMode)
              optionalParameters.get().get(StateKey.UI_TOOLBOX);
      // A missing toolbox mode leaves uiState.mode unchanged, unlike the other UI fields, which
      // are overwritten.
      if (toolboxMode != null) {
        uiState.mode = toolboxMode;
      }
      uiState.pointOfInformation =
          Optional.fromNullable(
              (PointOfInformation) optionalParameters.get().get(StateKey.UI_POI));
    }
  }

  @Override
  public final void start() {
    super.start();
    // Scene settings are applied again on each start. applySceneSettings does nothing while
    // SceneLoader is not ready.
    applySceneSettings();
    dialogs.ready = true;
    // A close-on-restart request saved by restoreState is handled once: the flag is cleared before
    // the busy states are released.
    if (dialogs.closeOnRestart) {
      dialogs.closeOnRestart = false;
      dialogs.releaseStates(new BusyReason[0]);
    }
    // The 3D mode is switched only when the loader does not already hold a LOADED 3D state.
    // dispose sets it back to NOT_LOADED, which makes the next start switch again.
    if (!loader.state3d
        .equals(ConfiguratorModel.State3d.LOADED)) {
      loader.switchMode3d(projectState.mode);
    }
    // projectState is started at most once, whatever the number of start calls.
    if (!projectState.isStarted()) {
      projectState.start();
    }
    // The overlay holds the listener registry only while the presenter is started; stop sets it
    // back to null.
    overlay.listeners = listeners;
    // The overlay is shown again only if it is HIDDEN; dispose leaves it DISPLAYED, so this call
    // is skipped after a dispose.
    if (overlay.visibility.equals(OverlayState.OverlayVisibility.HIDDEN)) {
      overlay.show();
    }
    // scriptExporter listens to the application's configuration service while the presenter is
    // started; stop removes it.
    ApplicationController.getConfigurationService().registerListener(scriptExporter);
    timers.presenter = this;
    // A new Timer is built on every start because stop cancels the old one and drops it, and a
    // cancelled java.util.Timer cannot schedule again.
    timers.handler.timer = new Timer();
    // Replays external state that restoreExternalState stored while the presenter was not started.
    if (pendingState.isPresent()) {
      restoreExternalState(pendingState.get());
    }
  }

  @Override
  public final void onPause() {
    super.onPause();
    // Project tracking in analytics stops on pause and restarts on resume with the same mode and
    // project.
    ProductAnalytics.endTrackingProject(
        projectState.mode, Optional.of(projectState.current.project));
  }

  @Override
  public final void onResume() {
    super.onResume();
    ProductAnalytics.startProjectTracking(
        projectState.mode, projectState.current.project);
  }

  @Override
  public final void stop() {
    // Undoes what start set up: dialogs stop being ready, the overlay loses its listener registry,
    // scripts stop, and the timers are torn down.
    super.stop();
    dialogs.ready = false;
    overlay.listeners = null;
    final ScriptController scripts = scriptExporter;
    // Running scripts are disposed before the script controller stops listening to the
    // configuration service.
    scripts.scriptExecutor.disposeAll();
    ApplicationController.getConfigurationService().unregisterListener(scripts);
    final ViewStateController viewState = timers;
    viewState.presenter = null;
    final TaskScheduler timerRegistry = viewState.handler;
    // The pendingTasks map is locked while its tasks are cancelled, so code that holds the same
    // lock cannot change the map during the loop.
    synchronized (timerRegistry.pendingTasks) {
      for (final TimerTask task : timerRegistry.pendingTasks.values()) {
        task.cancel();
      }
    }
    // cancel drops every task the timer has scheduled, purge removes them from its queue, and the
    // null field makes the next start build a new Timer.
    timerRegistry.timer.cancel();
    timerRegistry.timer.purge();
    timerRegistry.timer = null;
  }

  @Override
  public final void restoreState(
      final Map<Enum, Serializable> specificState) {
    // Writes the transient state into specificState under the keys that setOptionalParameters
    // reads back.
    super.restoreState(specificState);
    specificState.put(StateKey.DIALOG_CLOSE_ON_RESTART, dialogs.closeOnRestart);
    // The map receives the activeStates set itself, not a snapshot, so changes to the set show in
    // the map until the map is serialized.
    specificState.put(StateKey.DIALOG_OPENED, dialogs.activeStates);
    captureState.exposureProcessor.storeState(specificState);
    // The screenshot file and the point of information are written only when present;
    // setOptionalParameters reads them back with fromNullable.
    if (screenshots.file.isPresent()) {
      specificState.put(
          StateKey.SCREENSHOT_FILE, screenshots.file.get());
    }
    specificState.put(
        StateKey.UI_MULTISELECTION_ENABLED, uiState.transparent);
    specificState.put(StateKey.UI_TOOLBOX, uiState.mode);
    specificState.put(StateKey.UI_POIC_ENABLED, uiState.poicEnabled);
    specificState.put(StateKey.UI_POII_ENABLED, uiState.poiiEnabled);
    if (uiState.pointOfInformation.isPresent()) {
      specificState.put(StateKey.UI_POI, uiState.pointOfInformation.get());
    }
  }

  @Override
  public final void dispose() {
    // Visibility is set to DISPLAYED, not HIDDEN, so start does not call show() until something
    // hides the overlay again.
    overlay.visibility = OverlayState.OverlayVisibility.DISPLAYED;
    final CaptureControlImpl capture = captureState;
    // Each helper loses its back-reference to the presenter and is reset before the base dispose
    // runs; setParameters sets these references again.
    capture.owner = null;
    capture.exposureProcessor.release();
    final WhitePageDetector detector = capture.standardProcessor;
    detector.osmose = null;
    detector.reset();
    listeners.removeListener(Optional.absent());
    dialogs.loader = null;
    dialogs.activeStates.clear();
    dialogs.stateCounts.clear();
    dialogs.cameraEnabled = true;
    dialogs.closeOnRestart = false;
    // With state3d NOT_LOADED and no pending loads, the next start asks the loader to switch the
    // 3D mode again.
    loader.reset2();
    loader.app = null;
    loader.state3d =
        ConfiguratorModel.State3d.NOT_LOADED;
    loader.state =
        ConfiguratorModel.ModelState.ABSENT;
    loader.pendingLoads = 0;
    toolbox.source = null;
    screenshots.presenter = null;
    // Checked for null because a dispose that runs without a setParameters before it has no
    // presenter to unregister from.
    if (uiState.presenter != null) {
      uiState.presenter.unregisterListener(uiState);
    }
    uiState.presenter = null;
    // projectState is final, so its contents are reset in place rather than replaced.
    projectState.current.reset();
    projectState.loading.reset();
    projectState.viewState = ViewStateController.ViewState.IDLE;
    projectState.arState = ArState.AR_SEARCHING;
    projectState.editorSteps.clear();
    projectState.loadedModels.clear();
    projectState.captureUpdated = false;
    // A new ScreenshotRequest replaces any request left over from the session.
    projectState.screenshotRequest = new ScreenshotController.ScreenshotRequest();
    projectState.markers.clear();
    projectState.pendingTransforms.clear();
    projectState.resetLoading();
    projectState.loadingProgress = 0.0F;
    super.dispose();
  }

  public final void onProjectDeleted(final Throwable throwable) {
    // The failure handler that ProjectPresenterCallbacks passes to saveProject and saveCapture. It
    // shows the user a project-deleted message and hands the current project id to
    // handleProjectId.
    ApplicationController.getSettings()
        .report(
            ErrorReport.forUser(
                    new IllegalStateException(
                        "Project was deleted !", throwable))
                .notifyUser()
                .withMessage(
                    Model.instance()
                        .text(Strings.ERROR_PROJECT_DELETED))
                .report);
    projectState.handleProjectId(
        projectState.current.project.id());
    // A project built on a user capture loses that environment. Its type becomes NONE and the mode
    // switches to AR when AR is available, otherwise to VIEWER.
    if (projectState.current.project.environment().type()
        == EnvironmentType.USER_CAPTURE) {
      projectState.current.project.environment().setType(
          EnvironmentType.NONE);
      setMode(
          ApplicationController.getSettings().isArAvailable()
              ? Mode3d.AR
              : Mode3d.VIEWER);
    }
  }

  @Override
  public final void restoreExternalState(
      final Map<Enum, Serializable> externalState) {
    // The state is stored in every case. Only applying it depends on whether the presenter is
    // started.
    storeState(externalState);
    // Before start, the map is kept in pendingState, and start replays it through this method.
    if (!started) {
      pendingState = Optional.of(externalState);
    } else {
      // Once started, the pending copy is cleared and the map is applied after
      // EXTERNAL_STATE_DELAY_MS, which is 300 ms. The work is tracked under
      // LOADING_FROM_EXTERNAL_STATE.
      pendingState = Optional.absent();
      subscriptions.track(
          Subscription.LOADING_FROM_EXTERNAL_STATE,
          Completable.timer(EXTERNAL_STATE_DELAY_MS, TimeUnit.MILLISECONDS)
              .andThen(
                  Completable.fromAction(
                          () -> {
                            // This action runs on a computation thread: Completable.timer waits on
                            // RxJava's computation scheduler, and the action is subscribed there
                            // as well.
                            if (externalState.containsKey(StateKey.OPENING_MODE)) {
                              setMode((Mode3d) externalState.get(StateKey.OPENING_MODE));
                            }
                            // A load is requested only when HAS_OPENING_ACTION is missing or
                            // false. STATE_TO_LOAD must also differ from both the shown state and
                            // the loading state, so handing in a state that is already on screen
                            // or already loading starts no second load.
                            if (!externalState.containsKey(StateKey.HAS_OPENING_ACTION)
                                || !(Boolean) externalState.get(StateKey.HAS_OPENING_ACTION)) {
                              final Optional<ConfigLoadOptions> stateToLoad =
                                  Optional.fromNullable(
                                      (ConfigLoadOptions)
                                          externalState.get(StateKey.STATE_TO_LOAD));
                              if (stateToLoad.isPresent()
                                  && !stateToLoad.get().equals(projectState.current)
                                  && !stateToLoad.get().equals(projectState.loading)) {
                                loader.onProjectRequest(stateToLoad.get());
                              }
                            }
                          })
                      .subscribeOn(Schedulers.computation()))
              .subscribe());
    }
  }
  // endregion

  // region Business
  @Override
  public final void onSceneLoaded(final boolean reloadSceneSettings) {
    // Called after each scene load. The mode-specific streams of the previous mode are disposed
    // before the current mode's streams are added, so only one mode's editor streams are live at a
    // time.
    subscriptions.disposeFor(Subscription.USER_CAPTURE);
    subscriptions.disposeFor(Subscription.EDITOR_MASK);
    subscriptions.disposeFor(Subscription.EDITOR_STATE);
    subscriptions.disposeFor(Subscription.VERTICALITY);
    subscriptions.disposeFor(Subscription.WHITE_PAGE_CLICK);
    subscriptions.disposeFor(Subscription.WHITE_PAGE_PATH);
    // A new scene starts with the current settings, with both POI overlays off and without
    // transparency.
    applySceneSettings();
    uiState.setPoicEnabled(false, true);
    uiState.setPoiiEnabled(false, true);
    uiState.transparent = false;
    uiState.applyTransparency();
    // Configuration listeners are told the project is not modified. uiState.presenter is this
    // presenter after setParameters, so this is the same listener registry.
    for (final ConfigurationListener configurationListener :
        uiState.presenter.listeners.configurationListeners) {
      configurationListener.onProjectModified(false);
    }
    final ViewStateController viewState = timers;
    // Sets the view state for the mode. AR uses the current tracking state, and only when timers
    // has a presenter, which start sets and stop clears.
    switch (projectState.mode) {
      case VIEWER:
        viewState.setViewState(ViewStateController.ViewState.WAITING_FOR_FURNITURE_360);
        break;
      case AR:
        if (viewState.presenter != null) {
          viewState.onArStateChanged(viewState.presenter.getProjectState().arState);
        }
        break;
      case WHITEPAGE_CAMERA:
        viewState.setViewState(ViewStateController.ViewState.WHITE_PAGE_CAMERA);
        break;
      case WHITEPAGE_EDITOR:
        viewState.setViewState(ViewStateController.ViewState.WHITE_PAGE_EDITION_STEP1);
        break;
      default:
        break;
    }
    // Subscribes to the event streams of the current mode; modes not listed get no mode stream.
    switch (projectState.mode) {
      case WHITEPAGE_EDITOR:
        // In the white page editor, each tap is passed to page detection.
        subscriptions.track(
            Subscription.WHITE_PAGE_CLICK,
            ObservableAdapter.fromListener(SceneLoader.whitePageClicks())
                .subscribe(
                    (final PixelPoint click) -> captureState.standardProcessor.detectPage(click),
                    e_ ->
                        ApplicationController.getSettings()
                            .report(
                                ErrorReport.of(e_)
                                    .withState(projectState.current)
                                    .report)));
        // A path drawn in the white page editor becomes the page corners.
        subscriptions.track(
            Subscription.WHITE_PAGE_PATH,
            ObservableAdapter.fromListener(SceneLoader.whitePagePaths())
                .subscribe(
                    (final List path) -> captureState.standardProcessor.setCorners(path),
                    e_ ->
                        ApplicationController.getSettings()
                            .report(
                                ErrorReport.of(e_)
                                    .withState(projectState.current)
                                    .report)));
        break;
      case AR:
        // In AR, each capture event is mapped to a UserCapture by UserCaptureFunction, then
        // delivered on the UI scheduler to the result handler or the error handler.
        subscriptions.track(
            Subscription.USER_CAPTURE,
            ObservableAdapter.fromListener(SceneLoader.userCaptures())
                .toObservable()
                .map(UserCaptureFunction.getInstance())
                .observeOn(
                    ApplicationController.getSettings().uiScheduler())
                .subscribe(
                    capture -> CaptureControlImpl.onCaptureResult(captureState, (UserCapture) capture),
                    error -> CaptureControlImpl.onCaptureError(captureState, error)));
        break;
      case MASK_EDITOR:
        // A finished mask is saved for the capture of the current environment, and the busy dialog
        // states are released in finally on every path, whether the save succeeds, is skipped or
        // fails.
        subscriptions.track(
            Subscription.EDITOR_MASK,
            ObservableAdapter.fromListener(SceneLoader.masks())
                .subscribe(
                    (final MaskResult result) -> {
                      try {
                        final BaseCapture capture;
                        // USER_CAPTURE and WHITEPAGE_CAPTURE each pick their own capture. Any
                        // other environment type is reported and leaves capture null, so no save
                        // happens.
                        switch (projectState.current.project
                            .environment()
                            .type()) {
                          case USER_CAPTURE:
                            // Optional.get throws when the environment holds no capture, and the
                            // outer catch reports that as a mask creation error.
                            capture =
                                    projectState.current.project
                                        .environment()
                                        .userCaptures()
                                        .capture()
                                        .get();
                            break;
                          case WHITEPAGE_CAPTURE:
                            capture =
                                    projectState.current.project
                                        .environment()
                                        .whitePageCaptures()
                                        .capture()
                                        .get();
                            break;
                          default:
                            ApplicationController.getSettings()
                                .report(
                                    ErrorReport.of(
                                            new IllegalStateException(
                                                "Cannot save the mask for this environment type : "
                                                    + projectState.current
                                                        .project.environment()
                                                        .type()
                                                        .name()))
                                        .report);
                            capture = null;
                            break;
                        }
                        if (capture != null) {
                          final CaptureManager captureManager =
                              CacheContext.captureManager();
                          // The mask image is written to the mask cache directory under a new
                          // capture file name. Its absolute path is paired with the mask string in
                          // the MaskData.
                          final MaskData photoSaveTarget =
                              new MaskData(
                                  result.maskString,
                                  ApplicationController.getSettings()
                                      .saveImage(
                                          result.mask,
                                          FileCache.cacheDirectory(
                                              DirectoryType
                                                  .USER_CAPTURE_MASK),
                                          UserCapture
                                              .captureFileName(),
                                          false)
                                      .getAbsolutePath());
                          final BaseCapture.Mask mask = capture.mask();
                          try {
                            // The save task runs through the capture database's writer.
                            captureManager.repository.database
                                .writer()
                                .execute(
                                    MaskSaveTask.create(captureManager, mask, photoSaveTarget, capture));
                          } catch (final Exception e) {
                            // If the write fails, the cached entry for this capture type and id is
                            // invalidated before the error is rethrown to the outer catch, which
                            // reports it to the user.
                            captureManager.cache().invalidate(capture.type(), capture.id());
                            throw e;
                          }
                          ApplicationController.getSettings()
                              .refreshPanel(ApplicationConfig.PanelType.PROJECTS);
                          // The mode switch and the mask display happen only while the presenter
                          // is started. The scene gets null instead of the mask image when the
                          // mask string is null or empty.
                          if (started) {
                            setMode(capture.associated3dMode());
                            SceneLoader.setMask(
                                result.maskString != null && !result.maskString.isEmpty()
                                    ? result.mask
                                    : null);
                          }
                        }
                      } catch (final Exception e) {
                        ApplicationController.getSettings()
                            .report(
                                ErrorReport.forUser(
                                        new UserException(
                                            Model.instance()
                                                .text(
                                                    Strings
                                                        .ERROR_MASK_CREATION),
                                            e))
                                    .withState(projectState.current)
                                    .report);
                        // Returning from the catch still runs the finally block, so the busy
                        // states are released after a failure too.
                        return;
                      } finally {
                        dialogs.releaseStates(new BusyReason[0]);
                      }
                    },
                    e_ -> {
                      ApplicationController.getSettings()
                          .report(
                              ErrorReport.forUser(
                                      new UserException(
                                          Model.instance()
                                              .text(
                                                  Strings
                                                      .ERROR_MASK_CREATION),
                                          e_))
                                  .withState(projectState.current)
                                  .report);
                      // A failure of the stream itself is reported the same way and also releases
                      // the busy states.
                      dialogs.releaseStates(new BusyReason[0]);
                    }));
        subscriptions.track(
            Subscription.EDITOR_STATE,
            ObservableAdapter.fromListener(SceneLoader.editorStates())
                .subscribe(
                    (final EditorState.Step[] steps) -> {
                      // The stored editor steps are replaced by the latest array, then data
                      // listeners are told through onEditorStateChanged.
                      final ProjectState currentProjectState = projectState;
                      currentProjectState.editorSteps.clear();
                      Collections.addAll(currentProjectState.editorSteps, steps);
                      currentProjectState.callbacks.onEditorStateChanged();
                    },
                    e_ ->
                        ApplicationController.getSettings()
                            .report(
                                ErrorReport.of(e_)
                                    .withState(projectState.current)
                                    .report)));
        break;
      case VERTICALITY:
        subscriptions.track(
            Subscription.VERTICALITY,
            ObservableAdapter.fromListener(SceneLoader.verticalities())
                .subscribe(
                    (final VerticalityResult result) -> {
                      // The verticality result updates only a user capture. Without one the event
                      // changes nothing.
                      final Optional<UserCapture> capture =
                          projectState.current.project
                              .environment()
                              .userCaptures()
                              .capture();
                      if (capture.isPresent()) {
                        // The corrected camera position, direction and up vector are converted
                        // from libGDX vectors and written into the capture.
                        capture
                            .get()
                            .setCameraPosition(
                                GdxConverter.toDoubleVector(result.position));
                        capture
                            .get()
                            .setCameraDirection(
                                GdxConverter.toDoubleVector(result.direction));
                        capture
                            .get()
                            .setCameraUp(
                                GdxConverter.toDoubleVector(result.up));
                        // The capture is saved in the background for its VERTICALITY part. The
                        // project panel is refreshed, and the mode returns to the one tied to the
                        // capture.
                        CacheContext.captureManager()
                            .updateCaptureInBackground(
                                capture.get(),
                                CaptureManager.CapturePart
                                    .VERTICALITY);
                        ApplicationController.getSettings()
                            .refreshPanel(ApplicationConfig.PanelType.PROJECTS);
                        setMode(capture.get().associated3dMode());
                      }
                      // When the capture has a valid mask, its image file is loaded again into a
                      // Pixmap for the scene.
                      if (capture.isPresent()
                          && capture.get().mask().isValid()) {
                        SceneLoader.setMask(
                            new Pixmap(
                                new FileHandle(
                                    capture.get().mask()
                                        .maskAsImage.get())));
                      }
                    },
                    e_ ->
                        ApplicationController.getSettings()
                            .report(
                                ErrorReport.of(e_)
                                    .withState(projectState.current)
                                    .report)));
        break;
      default:
        break;
    }
    // Scene-wide settings and the global streams are set up only when the caller asks for it. Each
    // SceneLoader setter takes an error callback as its first argument.
    if (reloadSceneSettings) {
      SceneLoader.setPoiMobilityDisabled(
          e_ ->
              ApplicationController.getSettings()
                  .report(ErrorReport.of(e_).withState(projectState.current).report),
          ApplicationController.getSettings()
              .isEnabled(ApplicationConfig.BooleanSetting.DISABLE_POI_MOBILITY));
      SceneLoader.setFurnitureAdjustmentEnabled(
          e_ ->
              ApplicationController.getSettings()
                  .report(ErrorReport.of(e_).withState(projectState.current).report),
          ApplicationController.getSettings()
              .isEnabled(ApplicationConfig.BooleanSetting.ENABLE_FURNITURE_ADJUSTMENT));
      SceneLoader.setDemoRotationDelay(
          e_ ->
              ApplicationController.getSettings()
                  .report(ErrorReport.of(e_).withState(projectState.current).report),
          ApplicationController.getSettings()
              .value(ApplicationConfig.NumericSetting.DEMO_ROTATION_DELAY)
              .floatValue());
      SceneLoader.setSceneMode(
          e_ ->
              ApplicationController.getSettings()
                  .report(ErrorReport.of(e_).withState(projectState.current).report),
          ApplicationController.getSettings().sceneMode());
      SceneLoader.setSceneScaleEnabled(
          e_ ->
              ApplicationController.getSettings()
                  .report(ErrorReport.of(e_).withState(projectState.current).report),
          ApplicationController.getSettings()
              .isEnabled(ApplicationConfig.BooleanSetting.ENABLE_SCENE_SCALE));
      SceneLoader.setMagnetismEnabled(
          e_ ->
              ApplicationController.getSettings()
                  .report(ErrorReport.of(e_).withState(projectState.current).report),
          ApplicationController.getSettings()
              .isEnabled(ApplicationConfig.BooleanSetting.ENABLE_MAGNETISM));
      SceneLoader.setAlignmentFromBehindEnabled(
          e_ ->
              ApplicationController.getSettings()
                  .report(ErrorReport.of(e_).withState(projectState.current).report),
          ApplicationController.getSettings()
              .isEnabled(ApplicationConfig.BooleanSetting.ENABLE_ALIGNMENT_FROM_BEHIND));
      // screenAreas fills the three rectangles in place before they are passed to the scene.
      final Rectangle floorBounds = new Rectangle();
      final Rectangle wallA = new Rectangle();
      final Rectangle wallB = new Rectangle();
      ApplicationController.getSettings()
          .screenAreas(floorBounds, wallA, wallB);
      SceneLoader.setScreenAreas(
          e1 -> ApplicationController.getSettings().report(ErrorReport.of(e1).report),
          floorBounds,
          wallA,
          wallB);
      // Exceptions emitted by the scene and failures of the stream itself are both reported, on
      // the UI scheduler.
      subscriptions.track(
          Subscription.EXCEPTIONS,
          ObservableAdapter.fromListener(SceneLoader.exceptions())
              .observeOn(
                  ApplicationController.getSettings().uiScheduler())
              .subscribe(
                  (final Exception e_) ->
                      ApplicationController.getSettings()
                          .report(
                              ErrorReport.of(e_)
                                  .withState(projectState.current)
                                  .report),
                  e_ ->
                      ApplicationController.getSettings()
                          .report(
                              ErrorReport.of(e_)
                                  .withState(projectState.current)
                                  .report)));
      // Each click event becomes EMPTY_CLICK, which closes the open toolbox and returns before the
      // action listeners are called. The Boolean value is not read.
      subscriptions.track(
          Subscription.CLICK,
          ObservableAdapter.fromListener(SceneLoader.clicks())
              .observeOn(ApplicationController.getSettings().uiScheduler())
              .subscribe((final Boolean clicked) -> onAction(ActionSource.ActionType.EMPTY_CLICK)));
      subscriptions.track(
          Subscription.SELECTION,
          ObservableAdapter.fromListener(SceneLoader.selections())
              .observeOn(ApplicationController.getSettings().uiScheduler())
              .subscribe(
                  (final LongArray ids) -> {
                    // The toolbox is closed first, then the libGDX LongArray is copied into boxed
                    // ids.
                    uiState.closeIfOpen();
                    final ProjectState currentProjectState = projectState;
                    final List<Long> selectedIds = Lists.newArrayListWithCapacity(ids.size);
                    for (int index = 0; index < ids.size; index++) {
                      selectedIds.add(Long.valueOf(ids.get(index)));
                    }
                    // An empty selection event changes nothing, so the previous selection stays as
                    // it was.
                    if (!selectedIds.isEmpty()) {
                      final List<Long> previousIds =
                          Lists.newArrayList(currentProjectState.current.selection);
                      final int size = selectedIds.size();
                      final ConfigLoadOptions current = currentProjectState.current;
                      // The selection is rebuilt from the event and keeps only the ids whose
                      // configuration exists and can be displayed.
                      current.selection.clear();
                      for (final Long id : selectedIds) {
                        final Optional<Configuration> configuration =
                            current.configuration(id.longValue());
                        if (configuration.isPresent() && configuration.get().canBeDisplayed()) {
                          current.selection.add(id);
                        }
                      }
                      // The comparison uses the ids from the event, not the filtered selection.
                      // With exactly one id, that id's configuration becomes active; with any
                      // other count, no configuration is active. For example, previous [4] and
                      // event [4, 7] give a size of 2, so listeners get an absent configuration.
                      // Event [4] after [4] sends nothing.
                      if (previousIds.size() != size || !previousIds.containsAll(selectedIds)) {
                        final Optional<Configuration> activeConfiguration =
                            size != 1
                                ? Optional.<Configuration>absent()
                                : currentProjectState.current.configuration(
                                    selectedIds.get(0).longValue());
                        currentProjectState.callbacks.onActiveConfigurationChanged(
                            activeConfiguration);
                      }
                    }
                  }));
      subscriptions.track(
          Subscription.SCREENSHOT,
          ObservableAdapter.fromListener(SceneLoader.screenshots())
              .toObservable()
              .map(pixmap -> ScreenshotController.createScreenshotData(screenshots, (Pixmap) pixmap))
              .map(ScreenshotFileFunction.getInstance())
              .observeOn(
                  ApplicationController.getSettings().uiScheduler())
              .subscribe(
                  (final Pair result) -> ScreenshotController.handleScreenshot(screenshots, result),
                  (final Throwable e) -> ScreenshotController.handleScreenshotError(screenshots, e)));
      subscriptions.track(
          Subscription.TRANSFORMATIONS,
          ObservableAdapter.fromListener(SceneLoader.transformations())
              .subscribe(
                  (final ModelScene.ModelSnapshot event) -> {
                    final ProjectState currentProjectState = projectState;
                    final Map<Long, Model3D.Placement> modelTransforms = event.models;
                    // Each libGDX transform becomes a Vector3f position plus a Rotation built from the
                    // quaternion's x, y, z and w in that order.
                    final Map transforms = Maps.newHashMapWithExpectedSize(modelTransforms.size());
                    for (final Map.Entry<Long, Model3D.Placement> entry :
                        modelTransforms.entrySet()) {
                      final Object key = entry.getKey();
                      final Model3D.Placement value = entry.getValue();
                      final Vector3f position = GdxConverter.toDoubleVector(value.position);
                      final Quaternion quaternion = value.rotation;
                      final float x = quaternion.x;
                      final float y = quaternion.y;
                      final float z = quaternion.z;
                      final float w = quaternion.w;
                      final Rotation rotation = new Rotation(x, y, z, w);
                      transforms.put(key, new Transform(position, rotation));
                    }
                    // The in-progress check is read once for the whole event, before any transform
                    // is applied.
                    final boolean operationInProgress =
                        loader.state.isOperationInProgress();
                    final Collection movedConfigurations = Lists.newArrayListWithCapacity(transforms.size());
                    for (final Map.Entry entry : (Set<Map.Entry>) transforms.entrySet()) {
                      final long instanceId = (Long) entry.getKey();
                      final Transform value = (Transform) entry.getValue();
                      final Optional moved;
                      // While an operation is in progress, no configuration is moved. Each
                      // transform waits in pendingTransforms, keyed by instance id, as does every
                      // transform that moveConfiguration does not apply.
                      if (operationInProgress) {
                        moved = Optional.absent();
                      } else {
                        moved =
                            currentProjectState.current.project.moveConfiguration(
                                instanceId, value);
                      }
                      if (!moved.isPresent()) {
                        currentProjectState.pendingTransforms.put(instanceId, value);
                        continue;
                      }
                      // A moved configuration is reported only when the pair's Boolean is true and
                      // its id is zero or more. For example, a configuration with id -1 is moved
                      // in the project but left out of the save.
                      if ((Boolean) ((Pair) moved.get()).second
                          && ((Configuration) ((Pair) moved.get()).first).getId() >= 0L) {
                        movedConfigurations.add(((Pair) moved.get()).first);
                      }
                    }
                    // One onProjectModified call passes every moved configuration as an update,
                    // and the callbacks hand them to saveProject.
                    if (!movedConfigurations.isEmpty()) {
                      currentProjectState.callbacks.onProjectModified(
                          currentProjectState.current.project,
                          false,
                          Collections.emptyList(),
                          movedConfigurations,
                          Collections.emptyList());
                    }
                  },
                  e_ ->
                      ApplicationController.getSettings()
                          .report(
                              ErrorReport.of(e_)
                                  .withState(projectState.current)
                                  .report)));
      subscriptions.track(
          Subscription.POIC,
          ObservableAdapter.fromListener(SceneLoader.poicClicks())
              .observeOn(ApplicationController.getSettings().uiScheduler())
              .subscribe(
                  (final OverlayTracker.Tooltip event) -> {
                    // Null tooltip events are ignored. For any other event, the overlay is hidden
                    // and the tooltip is kept.
                    if (event != null) {
                      overlay.hide();
                      final ToolboxController toolboxController = uiState;
                      toolboxController.tooltip = Optional.fromNullable(event);
                      // The configuration is looked up through the application's configuration
                      // service, not through this presenter's projectState. The CONFIGURATION
                      // toolbox opens only when the tooltip's endId maps to a configuration that
                      // can be displayed.
                      final Optional<Configuration> configuration =
                          ApplicationController.getConfigurationService()
                              .getProjectState()
                              .current
                              .configuration(event.endId);
                      if (configuration.isPresent()
                          && configuration.get().canBeDisplayed()
                          && toolboxController.tooltip.isPresent()) {
                        toolboxController.setMode(Toolbox.ToolboxMode.CONFIGURATION);
                      }
                    }
                  },
                  e_ ->
                      ApplicationController.getSettings()
                          .report(
                              ErrorReport.forUser(e_)
                                  .withState(projectState.current)
                                  .report)));
      // switchMap drops the lookup for an earlier click when a new click arrives, so only the
      // latest click's points of information reach setPointOfInformation.
      subscriptions.track(
          Subscription.POII,
          ObservableAdapter.fromListener(SceneLoader.poiiClicks())
              .switchMap(
                  event -> {
                    final Optional<Configuration> config =
                        projectState.current.configuration(event.instanceId);
                    final Flowable<PointOfInformation> pointsOfInformation;
                    // An instance id with no configuration gives an empty stream, so nothing is
                    // shown for that click.
                    if (config.isPresent()) {
                      final PointOfInformationTable table =
                          (PointOfInformationTable)
                              CacheContext.getInstance()
                                  .catalogDatabase
                                  .getCache(DatabaseCache.CacheTable.POIS);
                      final long catalogId = config.get().furniture().catalog().getId();
                      final String poiKey = event.poiKey;
                      // The table is queried by catalog id and POI key on a computation thread.
                      // BUFFER keeps every emitted point until it is consumed.
                      pointsOfInformation =
                          Flowable.create(
                                  emitter ->
                                      PointOfInformationTable.emitPointsOfInformation(
                                          table, catalogId, poiKey, emitter),
                                  BackpressureStrategy.BUFFER)
                              .cast(PointOfInformation.class)
                              .subscribeOn(Schedulers.computation());
                    } else {
                      pointsOfInformation = Flowable.empty();
                    }
                    return pointsOfInformation;
                  })
              .map(Optional::of)
              .subscribe(
                  (final Optional<PointOfInformation> poi) -> uiState.setPointOfInformation(poi),
                  e_ ->
                      ApplicationController.getSettings()
                          .report(
                              ErrorReport.forUser(e_)
                                  .withState(projectState.current)
                                  .report)));
      // Status changes for both kinds of POI are forwarded to uiState on the UI scheduler.
      subscriptions.track(
          Subscription.POIC_STATUS,
          ObservableAdapter.fromListener(SceneLoader.poicStatuses())
              .observeOn(ApplicationController.getSettings().uiScheduler())
              .subscribe(
                  uiState::onPoicStatus,
                  (final Throwable e_) ->
                      ApplicationController.getSettings()
                          .report(
                              ErrorReport.forUser(e_)
                                  .withState(projectState.current)
                                  .report)));
      subscriptions.track(
          Subscription.POII_STATUS,
          ObservableAdapter.fromListener(SceneLoader.poiiStatuses())
              .observeOn(ApplicationController.getSettings().uiScheduler())
              .subscribe(
                  uiState::onPoiiStatus,
                  (final Throwable e_) ->
                      ApplicationController.getSettings()
                          .report(
                              ErrorReport.forUser(e_)
                                  .withState(projectState.current)
                                  .report)));
    }
    // The capture state is reset after every scene load, whatever the value of
    // reloadSceneSettings.
    final CaptureControlImpl capture = captureState;
    final WhitePageDetector detector = capture.standardProcessor;
    // detector.osmose is this presenter. The white page editor starts with an empty path, and the
    // detector is fully reset in other modes.
    if (detector.osmose.projectState.mode.equals(Mode3d.WHITEPAGE_EDITOR)) {
      detector.path = PathPoints.create();
    } else {
      detector.reset();
    }
    capture.exposureProcessor.refresh();
    // After a scene load no capture is current and AR following is off until it is computed again
    // below.
    capture.captureState =
        CaptureControl.CaptureState.NO_CURRENT_CAPTURE;
    capture.arFollowing = false;
    // In AR, capture readiness starts false and is worked out again from tracking: arFollowing is
    // true only when the service's arState is AR_FOLLOWING, then refreshArState updates the rest.
    // Other modes are ready at once.
    if (capture.owner.projectState.mode.equals(Mode3d.AR)) {
      capture.arReady = false;
      if (!capture.arReady) {
        capture.arFollowing =
            ApplicationController.getConfigurationService()
                .getProjectState()
                .arState
                .equals(ArState.AR_FOLLOWING);
        capture.refreshArState();
      }
    } else {
      capture.arReady = true;
    }
    // Finishing the 3D mode load runs on a computation thread. The project listeners below are
    // notified at once, without waiting for that work.
    subscriptions.track(
        Subscription.LOADING_FINISHED_FOR_3D,
        Completable.fromAction(loader::onFinishLoading3dMode)
            .subscribeOn(Schedulers.computation())
            .subscribe());

    for (final ProjectListener projectListener :
        listeners.projectListeners) {
      projectListener.onSceneReady();
    }
  }

  @Override
  public final void onArStateChanged(final ArState arState) {
    // The view state timers follow the tracking change first. Then capture readiness is worked out
    // again the same way as after an AR scene load.
    timers.onArStateChanged(arState);
    final CaptureControlImpl capture = captureState;
    capture.arFollowing =
        ApplicationController.getConfigurationService()
            .getProjectState()
            .arState
            .equals(ArState.AR_FOLLOWING);
    capture.refreshArState();
  }

  /**
   * Switches the 3D mode, notifying the view listeners when entering or leaving the white page
   * camera.
   */
  @Override
  public final void setMode(final Mode3d newMode) {
    // A call with the current mode does nothing. Otherwise the loader switches first, and
    // projectState records the new mode only at the end, so the check for leaving the white page
    // camera still sees the old mode.
    if (projectState.mode != newMode) {
      loader.switchMode3d(newMode);
      if (newMode.equals(Mode3d.WHITEPAGE_CAMERA)) {
        for (final ViewListener viewListener :
            listeners.viewListeners) {
          viewListener.onWhitePageCameraOpened();
        }
      } else if (projectState.mode.equals(
          Mode3d.WHITEPAGE_CAMERA)) {
        for (final ViewListener viewListener :
            listeners.viewListeners) {
          viewListener.onWhitePageCameraClosed();
        }
      }
      // Each real mode change sets the view state back to IDLE before the new mode is recorded.
      timers.setViewState(ViewStateController.ViewState.IDLE);
      projectState.setMode(newMode);
      // The screens lay their controls out for the new mode.
      projectState.callbacks.onProjectChanged();
    }
  }

  @Override
  public final boolean undo() {
    // Back handling for each mode. In white page modes the result of restoreCapture decides. The
    // exposure, mask and verticality editors save or validate their work and return true. Every
    // other mode returns false.
    switch (projectState.mode) {
      case WHITEPAGE_EDITOR:
      case WHITEPAGE_CAMERA:
        return captureState.standardProcessor.restoreCapture();
      case EXPOSURE_FIX:
        captureState.exposureProcessor.save();
        return true;
      case MASK_EDITOR:
        captureState.validateMask();
        return true;
      case VERTICALITY:
        captureState.validateVerticality();
        return true;
      default:
        return false;
    }
  }
  // endregion

  // region App state
  @Override
  public final ProjectState getProjectState() {
    return projectState;
  }

  @Override
  public final HashMap<Enum, Serializable> getState() {
    // Returns the live map, not a copy, so changes a caller makes show in state.
    return state;
  }
  // endregion

  // region Configuration reception
  @Override
  public final void load(
      final ConfigLoadOptions event) {
    // A load that is not clean first checks the resulting count of basic configurations against
    // the maximum. For example, 5 current plus an additive load of 3 with a limit of 7 gives 8, so
    // the maximum-configurations dialog shows and nothing loads. The same load, if it is also
    // negative and removes 2, gives 6 and goes on.
    if (!event.loadMode.isClean()) {
      int configurationLimit =
          projectState.current.project.basicConfigurations().size();
      if (event.loadMode.isAdditive()) {
        configurationLimit +=
            event.project.basicConfigurations().size();
      }
      if (event.loadMode.isNegative()) {
        configurationLimit -= event.removedConfigurations.size();
      }
      if (configurationLimit
          > ApplicationController.getSettings().maxConfigurations()) {
        dialogs.reportMaximumConfig();
        return;
      }
      final ConfigLoadOptions current = projectState.current;
      if (event.loadMode.isClean()) {
        throw new IllegalArgumentException(
            "Do not use startLoadFrom with a clean load state !");
      }
      // params starts as a reset copy of current and then receives the configurations to add and
      // to remove.
      final ConfigLoadOptions params =
          current.copy();
      params.reset();
      final Collection<Configuration> toAdd = Lists.newArrayList();
      final Collection<Configuration> toRemove = Lists.newArrayList();
      // prepareConfigurationsToAdd runs on the incoming configurations against the current project
      // before they are added to params.
      if (event.loadMode.isAdditive()) {
        toAdd.addAll(event.project.allConfigurations());
        current.project.prepareConfigurationsToAdd(toAdd);
      }
      // Each configuration to remove must be in the current project by instance id, or an
      // IllegalStateException stops the load before any request. Copies of them are queued.
      if (event.loadMode.isNegative()) {
        for (final Configuration configuration :
            event.removedConfigurations) {
          if (!current.configuration(configuration.instanceId())
              .isPresent()) {
            throw new IllegalStateException(
                "The configuration to remove is not in the current project");
          }
          toRemove.add(configuration.copy());
        }
      }
      params.project.addConfigurations(toAdd);
      params.removedConfigurations.addAll(toRemove);
      // The event's environment is copied into params, so the request carries the event's capture
      // settings.
      event.project.environment()
          .copyIn(params.project.environment());
      // saved is false, which marks the change as one still to be saved. The event's load mode is
      // kept.
      params.saved = false;
      params.loadMode = event.loadMode;
      loader.onProjectRequest(params);
    } else {
      // A clean load is handed to the loader as it is, without a limit check.
      loader.onProjectRequest(event);
    }
  }

  @Override
  public final void loadProject(final Project source) {
    // A clean load of a whole project: a reset copy of current gets the new project and
    // CLEAN_LOAD_PROJECT.
    final ConfigLoadOptions params =
        projectState.current.copy();
    params.reset();
    params.setProject(source);
    params.loadMode =
        ConfigLoadOptions.ConfigLoadMode
            .CLEAN_LOAD_PROJECT;
    loader.onProjectRequest(params);
  }

  @Override
  public final void loadConfigurations(
      final Collection<Configuration> configurations) {
    final ConfigLoadOptions params =
        projectState.current.copy();
    // The current environment is copied out to a backup before params.project.clear() and copied
    // back after it, so params ends with the current environment whatever clear removes. The given
    // configurations then replace the shown ones.
    final EnvironmentManager backup =
        new EnvironmentManager();
    projectState.current.project.environment()
        .copyIn(backup);
    params.project.clear();
    backup.copyIn(params.project.environment());
    params.project.addConfigurations(configurations);
    params.loadMode =
        ConfigLoadOptions.ConfigLoadMode
            .CLEAN_LOAD_CONFIG;
    loader.onProjectRequest(params);
  }

  /**
   * Shows the project's hidden configurations (its room, which a mode without rooms took out of
   * the scene) again: an additive load puts them back beside the others, and the project, which
   * holds them already, saves nothing.
   */
  public final void displayConfigurations(
      final Collection<Configuration> configurations) {
    final ConfigLoadOptions params =
        projectState.current.copy();
    params.reset();
    params.project.addConfigurations(configurations);
    // saved is true because the project already holds these configurations.
    params.saved = true;
    params.loadMode =
        ConfigLoadOptions.ConfigLoadMode
            .ADD_CONFIGURATIONS;
    loader.onProjectRequest(params);
  }

  public final void addConfigurations(
      final List<Configuration> configToAdd) {
    // Rooms do not count toward the limit. For example, 6 current basic configurations plus two
    // furniture configurations and one room, with a limit of 7, counts 6+2=8, so the dialog shows
    // and nothing is added.
    final int configurationCount =
        projectState.current.project.basicConfigurations().size();
    int configToAddCount = 0;
    for (final Configuration configuration : configToAdd) {
      configToAddCount += configuration.isRoom() ? 0 : 1;
    }
    if (configurationCount
        + configToAddCount
        > ApplicationController.getSettings().maxConfigurations()) {
      dialogs.reportMaximumConfig();
      return;
    }
    final ConfigLoadOptions params =
        projectState.current.copy();
    params.reset();
    // prepareConfigurationsToAdd runs on the caller's list against the current project, and the
    // same list is then added to params.
    projectState.current.project.prepareConfigurationsToAdd(
        configToAdd);
    params.project.addConfigurations(configToAdd);
    params.saved = false;
    params.loadMode =
        ConfigLoadOptions.ConfigLoadMode
            .ADD_CONFIGURATIONS;
    loader.onProjectRequest(params);
  }

  private void removeConfigurations(
      final List<Long> instanceIdsToRemove) {
    final ConfigLoadOptions current = projectState.current;
    // An empty list is rejected; onAction's REMOVE_FURNITURE, the caller in this file, checks for
    // that first.
    if (instanceIdsToRemove.isEmpty()) {
      throw new IllegalArgumentException(
          "You must at least specify one configuration id to remove !");
    }
    final ConfigLoadOptions params =
        current.copy();
    // The request's project is cleared and holds only the configurations to remove. An unknown id
    // throws an IllegalStateException before any request is sent.
    params.project.clear();
    params.saved = false;
    for (final long instanceIdToRemove :
        instanceIdsToRemove) {
      final Optional<Configuration> configuration =
          current.configuration(instanceIdToRemove);
      if (configuration.isPresent()) {
        ((List) params.removedConfigurations).add(configuration.get());
      } else {
        throw new IllegalStateException(
            "The configuration to remove is not in the current project");
      }
    }
    params.loadMode =
        ConfigLoadOptions.ConfigLoadMode
            .REMOVE_CONFIGURATIONS;
    loader.onProjectRequest(params);
  }

  @Override
  public final void applyPartChooserItem(
      final long instanceId,
      final PartChooserItem item,
      final List<Long> onErrorResetIds,
      final List<PartInstance> modifiedInstances) {
    // An instance id with no configuration is ignored without error.
    final Optional<Configuration> config =
        projectState.current.configuration(instanceId);
    if (config.isPresent()) {
      switch (item.type()) {
        case PART_ITEM:
          {
            final PartAddRequest request =
                new PartAddRequest(this, instanceId);
            request.resetActions = new Runnable[0];
            request.item = Optional.of(item);
            request.part = Optional.of(item.part());
            final ConfiguratorModel partLoader = loader;
            final FurniturePart part = request.part.get();
            // The part stream starts with the chosen part. Accessories and shades are followed by
            // their complementary parts, which load on a computation thread; cache lets every
            // subscriber share one load.
            Flowable parts = Flowable.just(part);
            switch (part.partType()) {
              case accessory:
              case shade:
                {
                  final PartManager partManager = CacheContext.parts();
                  final Configuration configuration = request.configuration;
                  parts =
                      parts.concatWith(
                          Flowable.create(
                                  emitter ->
                                      partManager.loadComplementaryParts(
                                          part, configuration, onErrorResetIds, emitter),
                                  BackpressureStrategy.BUFFER)
                              .subscribeOn(Schedulers.computation())
                              .cache());
                  break;
                }
              default:
                break;
            }
            // The loader adds the part using this request, this stream and the caller's list of
            // modified instances.
            partLoader.addPart(request, parts, modifiedInstances);
            break;
          }
        case THEME_ITEM:
          {
            // The theme fully loaded before this one becomes the reset target, and the reset
            // action selects it again. An item with id 0 wraps it.
            final Optional<Theme> previousTheme =
                config.get()
                    .themeInstance().lastFullyLoadedTheme();
            final Optional<PartChooserItem>
                themeResetItem;
            if (previousTheme.isPresent()) {
              themeResetItem =
                  Optional.of(
                      new PartChooserItem(0, previousTheme.get()));
            } else {
              themeResetItem = Optional.absent();
            }
            // The configuration's theme instance switches to the new theme before its parts load.
            config.get().themeInstance()
                .loadFrom(item.theme());
            final ConfiguratorModel loader =
                this.loader;
            final Optional selectedItem =
                Optional.of(item);
            // loader.app is this presenter after setParameters.
            final PartAddRequest request2 =
                new PartAddRequest(loader.app, instanceId);
            request2.resetActions = new Runnable[1];
            if (themeResetItem.isPresent()) {
              request2.resetActions[0] =
                  () -> ConfiguratorModel.selectPartChooserItem(loader, instanceId, themeResetItem);
            } else {
              // Without an earlier theme, the reset falls back to resetting the request's theme.
              request2.resetActions[0] = () -> ConfiguratorModel.resetTheme(request2);
            }
            request2.part = Optional.absent();
            request2.item = selectedItem;
            final ThemeRepository cacheLoader = CacheContext.instance().themeLoader();
            final Configuration configuration = request2.configuration;
            // The theme's parts load on a computation thread and are cached, and no modified
            // instances are passed.
            loader.addPart(
                request2,
                Flowable.<FurniturePart>create(
                        emitter -> cacheLoader.loadTheme(configuration, emitter),
                        BackpressureStrategy.BUFFER)
                    .subscribeOn(Schedulers.computation())
                    .cache(),
                Collections.emptyList());
            break;
          }
        default:
          throw new IllegalArgumentException(
              "Unsupported item type : " + item.type());
      }
    }
  }

  @Override
  public final void onFrame() {
    // Forwards each frame to the frame listeners. RESET also calls this in camera modes.
    for (final FrameListener frameListener :
        listeners.frameListeners) {
      frameListener.onFrame();
    }
  }

  @Override
  public final void onAccessoryChanged(
      final Accessory accessory,
      final boolean previousMoodPlayed,
      final boolean newMoodPlayed) {
    // Accessory listeners hear of the change unless a mood was playing before. Shade listeners are
    // told when the accessory has shades and a mood played before or after. For example, previous
    // false, new true, with shades, gives both calls.
    if (!previousMoodPlayed) {
      for (final AccessoryListener accessoryListener :
          listeners.accessoryListeners) {
        accessoryListener.onAccessoryChanged(accessory);
      }
    }
    if (accessory.hasShades()
        && (newMoodPlayed || previousMoodPlayed)) {
      for (final AccessoryListener accessoryListener :
          listeners.accessoryListeners) {
        accessoryListener.onShadesChanged();
      }
    }
  }

  @Override
  public final void onAction(final ActionSource.ActionType action) {
    // Most actions are handled here and return. PHOTO, WHITEPAGE_TAKE_PHOTO and actions not listed
    // break instead, and so reach the action listeners at the end. WHITEPAGE_CANCEL reaches them
    // only when restoreCapture returns false.
    boolean onActionNeedsInvoking = true;
    switch (action) {
      case ADD_FURNITURE:
        uiState.toggle(Toolbox.ToolboxMode.CATALOG);
        return;
      case CART:
        if (CacheContext.appConfiguration().hasCart()) {
          uiState.toggle(Toolbox.ToolboxMode.RECAP_CART);
        } else {
          uiState.setMode(Toolbox.ToolboxMode.NO_TOOLBOX);
        }
        return;
      case DIRECT_SEND:
        uiState.toggle(Toolbox.ToolboxMode.RECAP_DIRECT_SEND);
        return;
      case DRAWING_BEGIN:
        // Mask drawing starts only from a frozen user capture or a frozen white page capture.
        // Other modes do nothing.
        final Optional<? extends BaseCapture> mayBeModifiedCapture;
        switch (projectState.mode) {
          case FREEZE:
            mayBeModifiedCapture =
                projectState.current.project.environment()
                    .userCaptures().capture();
            break;
          case FREEZE_WHITE_PAGE:
            mayBeModifiedCapture =
                projectState.current.project.environment()
                    .whitePageCaptures().capture();
            break;
          default:
            mayBeModifiedCapture = Optional.absent();
            break;
        }
        if (mayBeModifiedCapture.isPresent()) {
          final Optional<String> photo =
              mayBeModifiedCapture.isPresent()
                  ? mayBeModifiedCapture.get()
                  .photoToDisplay() : Optional.<String>absent();
          // The photo becomes the mask editor's background, and the saved mask string, or null, is
          // passed along with it.
          if (photo.isPresent()) {
            setMode(Mode3d.MASK_EDITOR);
            final Optional<String> textMask =
                mayBeModifiedCapture.get()
                    .mask().maskAsString;
            SceneLoader.startMaskEditor(
                new Pixmap(
                    new FileHandle(
                        photo.get())),
                textMask
                    .orNull());
          } else {
            // A capture with no photo is reported as an error without a message to the user.
            ApplicationController.getSettings()
                .report(
                    ErrorReport.of(
                            new NullPointerException(
                                "Capture photo is null"))
                        .report);
          }
        }
        return;
      case DRAWING_CLEAR:
        SceneLoader.clearDrawing();
        return;
      case DRAWING_REDO:
        SceneLoader.redoDrawing();
        return;
      case DRAWING_UNDO:
        SceneLoader.undoDrawing();
        return;
      case DRAWING_VALIDATE:
        captureState.validateMask();
        return;
      case EDIT_CAPTURE:
        // The exposure correction works on the capture shown (DRAWING_BEGIN's).
        captureState.exposureProcessor.setCapture(projectState.mode == Mode3d.FREEZE_WHITE_PAGE
            ? projectState.current.project.environment().whitePageCaptures().capture().get()
            : projectState.current.project.environment().userCaptures().capture().get());
        setMode(Mode3d.EXPOSURE_FIX);
        return;
      case EMPTY_CLICK:
        uiState.closeIfOpen();
        return;
      case EXPOSURE_FIX_APPLY:
        // Each exposure action is passed to the exposure processor and none reaches the listeners.
        captureState.exposureProcessor.process();
        return;
      case EXPOSURE_FIX_CANCEL:
        captureState.exposureProcessor.revertToOriginal();
        return;
      case EXPOSURE_FIX_RESET:
        captureState.exposureProcessor.reset();
        return;
      case EXPOSURE_FIX_VALIDATE:
        captureState.exposureProcessor.save();
        return;
      case PHOTO:
        // A screenshot is taken only when the settings allow it. The action then goes on to the
        // listeners either way.
        if (ApplicationController.getSettings()
            .canTakeScreenshots()) {
          screenshots.capture(
              ScreenshotGenerator.ScreenshotType.SCREENSHOT,
              action,
              null);
        }
        break;
      case PROJECT_TOP_CURRENT_SELECTION:
        // Opens the cart recap when the app has a cart, else the direct-send recap when that is
        // enabled, else the plain recap.
        if (CacheContext.appConfiguration().hasCart()) {
          uiState.toggle(Toolbox.ToolboxMode.RECAP_CART);
        } else if (ApplicationController.getSettings()
            .isEnabled(
                ApplicationConfig.BooleanSetting
                    .ENABLE_DIRECT_SEND)) {
          uiState.toggle(
              Toolbox.ToolboxMode.RECAP_DIRECT_SEND);
        } else {
          uiState.toggle(Toolbox.ToolboxMode.RECAP_ONLY);
        }
        return;
      case PROJECT_TOP_MULTISELECTION:
        // Multi-selection toggles transparency, and the change is applied right away.
        uiState.transparent = !uiState.transparent;
        uiState.applyTransparency();
        return;
      case PROJECT_TOP_PRICE:
        if (CacheContext.appConfiguration().hasCart()) {
          uiState.toggle(Toolbox.ToolboxMode.RECAP_CART);
        } else {
          uiState.setMode(Toolbox.ToolboxMode.NO_TOOLBOX);
        }
        return;
      case POIC:
        uiState.setPoicEnabled(!uiState.poicEnabled, true);
        return;
      case POII:
        uiState.setPoiiEnabled(!uiState.poiiEnabled, true);
        return;
      case PROJECT_CREATE:
        // In camera modes a new project starts with a capture, if user captures are enabled. Other
        // modes open project editing when projects are displayed.
        if (projectState.mode.useCamera()) {
          if (CacheContext.appConfiguration()
              .features()
              .enableUserCaptures) {
            captureState.requestCapture();
          }
        } else if (CacheContext.appConfiguration()
            .features()
            .displayProjects) {
          uiState.setMode(Toolbox.ToolboxMode.PROJECT_EDITION);
        }
        return;
      case PROJECT_EDIT:
        // Project editing opens only when the project can be edited and the mode shows a capture
        // or a room configuration.
        if (projectState.current.canEditProject()
            && (projectState.mode
                .displayCapture()
                || projectState.mode
                .displayRoomConfiguration())) {
          uiState.setMode(Toolbox.ToolboxMode.PROJECT_EDITION);
        }
        return;
      case PROJECT_TOP_LABEL:
        if (CacheContext.appConfiguration()
            .features()
            .displayProjects
            && (projectState.mode
                .displayCapture()
                || projectState.mode
                .displayRoomConfiguration())) {
          uiState.setMode(Toolbox.ToolboxMode.PROJECT_EDITION);
        }
        return;
      case REMOVE_FURNITURE:
        // The selection is copied before use. An empty selection removes nothing, which keeps
        // removeConfigurations from throwing.
        final List<Long> instanceIdsToRemove =
            Lists.newArrayList(projectState.current.selection);
        if (!instanceIdsToRemove.isEmpty()) {
          removeConfigurations(
              instanceIdsToRemove);
        }
        return;
      case REPLACE_FURNITURE:
        uiState.toggle(Toolbox.ToolboxMode.CATALOG_REPLACE);
        return;
      case RESET:
        // In the verticality editor RESET resets the verticality. Otherwise, once the scene is
        // ready, camera modes first notify the frame listeners and then the camera resets.
        if (projectState.mode == Mode3d.VERTICALITY) {
          captureState.resetVerticality();
        } else {
          if (SceneLoader.isReady()) {
            if (projectState.mode
                .useCamera()) {
              onFrame();
            }
            SceneLoader.resetCamera();
          }
        }
        return;
      case SETTINGS:
        uiState.toggle(Toolbox.ToolboxMode.SETTINGS);
        return;
      case SCREENSHOTATOR_TOOLS_OPENING:
        uiState.toggle(Toolbox.ToolboxMode.SCREENSHOTATOR_TOOLS);
        return;
      case SCREENSHOTATOR_REPORT_POSSIBILITIES_ALL:
        // Script report actions need both script export and the screenshot tool enabled.
        if (ApplicationController.getSettings()
                .canExportScripts()
            && ApplicationController.getSettings()
                .isScreenshotatorEnabled()) {
          scriptExporter.generateReport(true);
        }
        return;
      case SCREENSHOTATOR_REPORT_POSSIBILITIES_CURRENT:
        if (ApplicationController.getSettings()
                .canExportScripts()
            && ApplicationController.getSettings()
                .isScreenshotatorEnabled()) {
          scriptExporter.generateReport(false);
        }
        return;
      case SCREENSHOTATOR_EXPORT_BLENDER:
        if (ApplicationController.getSettings()
                .canExportScripts()
            && ApplicationController.getSettings()
                .isScreenshotatorEnabled()) {
          final ScriptController scripts = scriptExporter;
          // A script starts only when none is current. The kind is set before the work is tracked,
          // so a second tap does nothing while it stays set.
          if (!scripts.currentScript.isPresent()) {
            ScriptController.applyViewAngle();
            final Optional<Configuration> selected =
                ApplicationController.getConfigurationService()
                    .getProjectState()
                    .current
                    .selectedConfiguration();
            // Without a selection no export runs, so none is marked running.
            if (selected.isPresent()) {
              scripts.currentScript =
                  Optional.of(ScriptController.ScriptKind.EXPORT_CURRENT_CONFIG);
              final Configuration configuration = selected.get();
              // The export is tracked under ScriptMode.SCRIPT, so disposeAll in stop cancels it.
              scripts.scriptExecutor.track(
                  ScriptController.ScriptMode.SCRIPT,
                  Completable.fromAction(() -> ScriptController.exportConfiguration(scripts, configuration))
                      .subscribe(
                          () -> ScriptController.onConfigurationExported(scripts),
                          given0 -> scripts.handleError(given0)));
            }
            return;
          }
        }
        return;
      case SCREENSHOTATOR_EXPORT_JSON:
        if (ApplicationController.getSettings()
                .canExportJson()
            && ApplicationController.getSettings()
                .isScreenshotatorEnabled()) {
          final ScriptController scripts = scriptExporter;
          if (!scripts.currentScript.isPresent()) {
            ScriptController.applyViewAngle();
            scripts.currentScript =
                Optional.of(ScriptController.ScriptKind.SAVE_CURRENT_PROJECT);
            // The saved project is the result of project.copy() taken when the action fires, read
            // through the configuration service.
            final Project project =
                ApplicationController.getConfigurationService()
                    .getProjectState()
                    .current
                    .project
                    .copy();
            scripts.scriptExecutor.track(
                ScriptController.ScriptMode.SCRIPT,
                Single.just(project)
                    .subscribe(
                        given0 -> ScriptController.saveProject(scripts, (Project) given0),
                        scripts::handleError));
            return;
          }
        }
        return;
      case SCREENSHOTATOR_SCREENSHOTS_FURNITURES:
        if (ApplicationController.getSettings()
                .canTakeScreenshots()
            && ApplicationController.getSettings()
                .isScreenshotatorEnabled()) {
          final ScriptController scripts = scriptExporter;
          // The furniture list is cleared before the script check runs.
          scripts.furnitures.clear();
          if (!scripts.currentScript.isPresent()) {
            ScriptController.applyViewAngle();
            scripts.currentScript =
                Optional.of(ScriptController.ScriptKind.ALL_FURNITURES_SCREENSHOT);
            // The existing screenshot ids are read once and given to each addFurnitureIfMissing
            // call. When the stream completes, processNextFurniture starts the run.
            final Set existingScreenshots = ScriptController.existingScreenshotIds();
            scripts.scriptExecutor.track(
                ScriptController.ScriptMode.SCRIPT,
                CacheContext.getInstance().furnitureLoader()
                    .findDisplayable()
                    .subscribe(
                        given0 -> ScriptController.addFurnitureIfMissing(scripts, existingScreenshots, given0),
                        given0 -> scripts.handleError(given0),
                        () -> scripts.processNextFurniture()));
            return;
          }
        }
        return;
      case SCREENSHOTATOR_SCREENSHOTS_THEMES:
        if (ApplicationController.getSettings()
                .canTakeScreenshots()
            && ApplicationController.getSettings()
                .isScreenshotatorEnabled()) {
          final ScriptController scripts = scriptExporter;
          scripts.themeItems.clear();
          // Theme screenshots also need the current state to allow them. The selected
          // configuration is unwrapped with get() when the themes load.
          if (!scripts.currentScript.isPresent()
              && ApplicationController.getConfigurationService()
                  .getProjectState()
                  .current
                  .canScreenshotThemes()) {
            ScriptController.applyViewAngle();
            scripts.currentScript =
                Optional.of(ScriptController.ScriptKind.ALL_THEMES_SCREENSHOT);
            final Set existingScreenshots = ScriptController.existingScreenshotIds();
            scripts.scriptExecutor.track(
                ScriptController.ScriptMode.SCRIPT,
                CacheContext.getInstance().themeLoader()
                    .loadThemes(
                        (Configuration)
                            ApplicationController.getConfigurationService()
                                .getProjectState()
                                .current
                                .selectedConfiguration()
                                .get(),
                        Optional.absent(),
                        Optional.absent())
                    .subscribe(
                        given0 -> ScriptController.addThemeIfMissing(scripts, existingScreenshots, given0),
                        given0 -> scripts.handleError(given0),
                        () -> scripts.processNextTheme()));
            return;
          }
        }
        return;
      case SWITCH_3D:
        // Switching 3D: the editor modes and AR go back to VIEWER. FREEZE goes to AR when AR is
        // available, else to VIEWER. FREEZE_PRECOMPUTED goes to VIEWER and VIEWER goes to AR. Any
        // other mode stays as it is.
        switch (projectState.mode) {
          case EXPOSURE_FIX:
          case AR:
          case MASK_EDITOR:
          case VERTICALITY:
            setMode(Mode3d.VIEWER);
            break;
          case FREEZE:
            if (ApplicationController.getSettings()
                .isArAvailable()) {
              setMode(Mode3d.AR);
            } else {
              setMode(Mode3d.VIEWER);
            }
            break;
          case FREEZE_PRECOMPUTED:
            setMode(Mode3d.VIEWER);
            break;
          case VIEWER:
            setMode(Mode3d.AR);
            break;
          default:
            break;
        }
        return;
      case THEMES:
        uiState.toggle(Toolbox.ToolboxMode.THEMES);
        return;
      case VERTICALITY_BEGIN:
        // Verticality editing starts only from FREEZE.
        if (projectState.mode == Mode3d.FREEZE) {
          setMode(Mode3d.VERTICALITY);
        }
        return;
      case VERTICALITY_VALIDATE:
        captureState.validateVerticality();
        return;
      case WEB:
        // The error is reported only when the selected furniture has a URL and openUrl returns
        // false. A selection with no furniture or no URL does nothing.
        final Optional<Configuration> configuration =
            projectState.current.selectedConfiguration();
        if (configuration.isPresent()
            && configuration.get()
                .furniture()
                != null
            && configuration.get()
                .furniture()
                .url()
                .isPresent()
            && !ApplicationController.getSettings()
                .openUrl(
                    configuration.get()
                        .furniture()
                        .url()
                        .get())) {
          ApplicationController.getSettings()
              .report(
                  ErrorReport.forUser(
                          new IllegalArgumentException(
                              "This furniture does not have a web link"))
                      .notifyUser()
                      .withMessage(
                          Model.instance()
                              .text(
                                  Strings.ERROR_WEB_LINK_MISSING))
                      .withState(projectState.current)
                      .report);
        }
        return;
      case WHITEPAGE_OPEN_CAMERA:
        // The white page camera opens only when the settings allow it.
        if (ApplicationController.getSettings()
            .canOpenWhitePageCamera()) {
          setMode(Mode3d.WHITEPAGE_CAMERA);
        }
        return;
      case WHITEPAGE_BEGIN:
        // From a frozen white page, the editor mode is set first. Then a copy of the project gets
        // a white page draft linked to the current white page capture and goes through load() as
        // an UPDATE_CAPTURE request.
        if (projectState.mode == Mode3d.FREEZE_WHITE_PAGE) {
          setMode(Mode3d.WHITEPAGE_EDITOR);
          final ConfigLoadOptions params =
              projectState.current.copy();
          params.project.environment()
              .whitePageDraft().setLinkedCapture(
                  params.project.environment()
                      .whitePageCaptures().capture());
          params.project.environment().setType(EnvironmentType.WHITEPAGE_DRAFT);
          params.loadMode =
              ConfigLoadOptions.ConfigLoadMode
                  .UPDATE_CAPTURE;
          load(params);
        }
        return;
      case WHITEPAGE_CANCEL:
        // The cancel reaches the listeners only when restoreCapture returns false.
        onActionNeedsInvoking = !captureState.standardProcessor.restoreCapture();
        break;
      case WHITEPAGE_TAKE_PHOTO:
        // In the white page camera, when incrementState returns true, the WHITE_PAGE_PHOTO count
        // is cleared, the busy dialog shows and the reason is marked active. The action then
        // reaches the listeners.
        if (projectState.mode.equals(Mode3d.WHITEPAGE_CAMERA)) {
          if (dialogs.incrementState(
              BusyReason.WHITE_PAGE_PHOTO)) {
            dialogs.clearStates(BusyReason.WHITE_PAGE_PHOTO);
            ApplicationController.getSettings()
                .showDialog(
                    BusyReason.WHITE_PAGE_PHOTO,
                    Optional.absent(),
                    dialogs.isModelLoaded());
            dialogs.activeStates.add(
                BusyReason.WHITE_PAGE_PHOTO);
          }
        }
        break;
      case WHITEPAGE_VALIDATE:
        // Validation saves the white page asynchronously and does not reach the listeners.
        captureState.standardProcessor.saveAsync();
        return;
      default:
        break;
    }
    if (onActionNeedsInvoking) {
      for (final ActionSource actionSource :
          listeners.actionListeners) {
        actionSource.onAction(action);
      }
    }
  }
  // endregion

  // region 3D configuration
  private void applySceneSettings() {
    // Does nothing until SceneLoader is ready. Once it is, the settings and feature flags are
    // pushed to the scene, and the model view listeners then hear that the scene is configured.
    if (SceneLoader.isReady()) {
      refreshBackground();
      refreshLights();
      if (SceneLoader.isReady()) {
        SceneLoader.setEnvironmentMap(
            ApplicationController.getSettings().environmentMap());
      }
      refreshShadows();
      if (SceneLoader.isReady()) {
        SceneLoader.setExposure(
            ApplicationController.getSettings().exposure());
      }
      SceneLoader.setAntialiasing(
          ApplicationController.getSettings().antialiasing());
      // The configured physics step count applies only when physics is enabled. Otherwise
      // PhysicsMode.DEFAULT is used.
      final int physicsSteps =
          CacheContext.appConfiguration().features().enablePhysics
              ? ApplicationController.getSettings().physicsSteps()
              : PhysicsMode.DEFAULT;
      SceneLoader.setPhysicsSteps(
          e1 -> ApplicationController.getSettings().report(ErrorReport.of(e1).report),
          physicsSteps);
      SceneLoader
          .setMultiFurnitureEnabled(
              e1 -> ApplicationController.getSettings().report(ErrorReport.of(e1).report),
              CacheContext.appConfiguration().features().enableMultimeuble);
      SceneLoader.setPoiHidingEnabled(
          e_ ->
              ApplicationController.getSettings()
                  .report(
                      ErrorReport.of(e_)
                          .withState(projectState.current)
                          .report),
          CacheContext.appConfiguration().features().enablePoiHiding);
      // The factor is read as a number and passed to the scene as a float.
      SceneLoader.setCameraInitialPositionFactor(
          e_ ->
              ApplicationController.getSettings()
                  .report(
                      ErrorReport.of(e_)
                          .withState(projectState.current)
                          .report),
          ApplicationController.getSettings()
              .value(
                  ApplicationConfig
                      .NumericSetting
                      .CAMERA_INITIAL_POSITION_FACTOR)
              .floatValue());
      onSceneConfigured();
    }
  }

  @Override
  public final void refreshBackground() {
    if (SceneLoader.isReady()) {
      SceneLoader.setBackground(
          ApplicationController.getSettings().background());
    }
  }

  @Override
  public final void refreshLights() {
    if (SceneLoader.isReady()) {
      SceneLoader.setLights(
          ApplicationController.getSettings().lights());
    }
  }

  @Override
  public final void refreshShadows() {
    if (SceneLoader.isReady()) {
      // Camera shadows are on only when the mode uses the camera and the setting enables them. The
      // same flag feeds both shadow arguments, at default quality.
      final boolean cameraMoved =
          projectState.mode.useCamera()
              && ApplicationController.getSettings()
                  .cameraShadowsEnabled();
      SceneLoader.setShadows(
          e1 -> ApplicationController.getSettings().report(ErrorReport.of(e1).report),
          cameraMoved,
          cameraMoved,
          ShadowSettings.Quality.DEFAULT);
    }
  }

  @Override
  public final void onSceneConfigured() {
    // Called at the end of applySceneSettings.
    for (final ModelViewListener modelViewListener :
        listeners.modelViewListeners) {
      modelViewListener.onSceneConfigured();
    }
  }
  // endregion

  private enum Subscription {
    /**
     * Keys under which subscriptions are tracked and disposed. onSceneLoaded disposes the six
     * mode-specific keys before it subscribes again.
     */
    CLICK, EDITOR_MASK, EDITOR_STATE, EXCEPTIONS, LOADING_FINISHED_FOR_3D, LOADING_FROM_EXTERNAL_STATE, MODELS, POIC, POIC_STATUS, POII, POII_STATUS, USER_CAPTURE, SCREENSHOT, SELECTION, TRANSFORMATIONS, VERTICALITY, WHITE_PAGE_CLICK, WHITE_PAGE_PATH
  }
}
