package com.talrerel.osmose.core.configurator;

import com.google.common.base.Optional;
import com.google.common.collect.Lists;
import com.talrerel.osmose.core.analytics.ApplicationController;
import com.talrerel.osmose.core.app.toolbox.ProjectPresenter;
import com.talrerel.osmose.core.model.enums.enums_3d.Mode3d;
import com.talrerel.osmose.core.e.function.ActionCallback;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListSet;

/** Tracks the busy states shown by the application. */
public final class ScreenshotStateTracker {

  /** Set of currently active {@link BusyReason busy states}. */
  public final ConcurrentSkipListSet<BusyReason> activeStates = new ConcurrentSkipListSet<>();

  /** Number of times each state has been requested and not released yet. */
  public final Map<BusyReason, Integer> stateCounts = new ConcurrentHashMap<>();

  /**
   * Is the application ready to show its state ? As long as it is false, releases are only
   * remembered.
   */
  public boolean ready;

  /** Whether a release was requested while not ready. */
  public boolean deferredRelease;

  /** Whether the busy states are released when the configurator starts again. */
  public boolean closeOnRestart;

  /** Whether loading may show the augmented-reality hint. */
  public boolean cameraEnabled = true;

  /** We are processing files of any kinds. */
  public final void startProcessing() {
    // Only the first request shows the state; nested requests only raise the count. clearStates
    // keeps PROCESSING and hides every other active state.
    if (incrementState(BusyReason.PROCESSING)) {
      // LoadingModel/busy screen.
      clearStates(BusyReason.PROCESSING);
      ApplicationController.getSettings()
              .showBusyState(BusyReason.PROCESSING, Optional.absent(), isModelLoaded());
      // Make sure no other state is removed after we updated the reference state.
      activeStates.add(BusyReason.PROCESSING);
    }
  }

  /** We are saving the current file. */
  public final void startSaving() {
    if (incrementState(BusyReason.SAVING)) {
      clearStates(BusyReason.SAVING);
      ApplicationController.getSettings()
              .showBusyState(BusyReason.SAVING, Optional.absent(), isModelLoaded());
      activeStates.add(BusyReason.SAVING);
    }
  }

  /** The maximum number of configuration has been reached; every other state is cleared. */
  public final void reportMaximumConfig() {
    // Not counted and not added to activeStates, so isBusy ignores it and a later clearStates does
    // not hide it.
    clearStates(BusyReason.MAXIMUM_CONFIG_REACHED);
    ApplicationController.getSettings()
            .showBusyState(BusyReason.MAXIMUM_CONFIG_REACHED, Optional.absent(), isModelLoaded());
  }

  /**
   * Shows the loading state matching the given mode.
   *
   * @param mode the mode of the loaded configuration
   * @param onModelLoaded will be called when the model is loaded.
   */
  public final void startLoading(final Mode3d mode, final Optional<ActionCallback> onModelLoaded) {
    // The AR hint is used only while cameraEnabled is true and the mode uses the camera. Clearing
    // the hint turns cameraEnabled off for later loads.
    if (!cameraEnabled || !mode.useCamera()) {
      if (incrementState(BusyReason.LOADING)) {
        // LoadingModel/busy screen.
        clearStates(BusyReason.LOADING);
        final ActionCallback onLoadingDone =
            () -> {
              // The callback drops the whole LOADING count, however many requests are still
              // pending.
              stateCounts.remove(BusyReason.LOADING);
              if (onModelLoaded.isPresent()) {
                onModelLoaded.get().execute();
              }
            };
        ApplicationController.getSettings()
                .showBusyState(BusyReason.LOADING, Optional.of(onLoadingDone), isModelLoaded());
        // Make sure no other state is removed after we updated the reference state.
        activeStates.add(BusyReason.LOADING);
      }
    } else {
      if (incrementState(BusyReason.LOADING_WITH_AR_HELP)) {
        clearStates(BusyReason.LOADING_WITH_AR_HELP);
        activeStates.add(BusyReason.LOADING_WITH_AR_HELP);
        ApplicationController.getSettings()
                .showBusyState(BusyReason.LOADING_WITH_AR_HELP, Optional.absent(), isModelLoaded());
      }
    }
  }

  /** Model is loaded, can display */
  public final void stopLoading() {
    boolean isRelease = false;
    // decrementState returns the count before decrementing, so a value of 1 or less means this was
    // the last pending LOADING request, or that none was recorded.
    if (decrementState(BusyReason.LOADING) <= 1) {
      isRelease = true;
    }
    if (isRelease) {
      // The AR hint is released only while the settings are visible; otherwise it stays shown.
      if (activeStates.contains(BusyReason.LOADING_WITH_AR_HELP)) {
        if (ApplicationController.getSettings().isVisible())
          releaseStates(BusyReason.LOADING_WITH_AR_HELP);
      } else {
        releaseStates(BusyReason.LOADING);
      }
    }
  }

  /** Is any busy state currently active ? */
  public final boolean isBusy() {
    return !activeStates.isEmpty();
  }

  /**
   * Releases the given states, or all states if none is given. While not ready, only remembers
   * that a release was requested.
   *
   * @param states the states to release
   */
  public final void releaseStates(final BusyReason... states) {
    boolean release = false;
    if (ready) {
      release = true;
    } else {
      deferredRelease = true;
    }
    // Whether only the given states are released.
    final boolean restrict = states.length > 0;
    // The given states are released and every other state is kept. Example: releaseStates(LOADING)
    // keeps the other seven reasons. With no states, the keep list is empty and clearStates hides
    // everything.
    List<BusyReason> filter = null;
    if (release) {
      if (restrict) {
        filter = Lists.newArrayList(BusyReason.values());
      } else {
        filter = Collections.emptyList();
      }
    }
    if (release && restrict) {
      for (final BusyReason ignored : states) {
        filter.remove(ignored);
      }
    }
    if (release) {
      clearStates(filter.toArray(new BusyReason[filter.size()]));
    }
  }

  /**
   * Update the counter and get wether this is the first time this states is requested before it's
   * being released.
   */
  public final boolean incrementState(final BusyReason reason) {
    // A missing or zero count means this is the first request. Example: three calls store 1, 2, 3
    // and return true, false, false.
    final Integer counterBox = stateCounts.get(reason);
    int counter = counterBox == null ? 0 : counterBox;
    final boolean shouldCall = counter == 0;
    stateCounts.put(reason, ++counter);
    return shouldCall;
  }

  /** Update the counter, and return its value before the update. */
  private int decrementState(final BusyReason reason) {
    final Integer counterBox = stateCounts.get(reason);
    final int counter = counterBox == null ? 0 : counterBox;
    final int decremented = counter - 1;
    // The entry is removed rather than stored as 0, so a missing entry means zero. Decrementing a
    // missing state returns 0.
    if (decremented > 0) {
      stateCounts.put(reason, decremented);
    } else {
      stateCounts.remove(reason);
    }
    return counter;
  }

  /**
   * Remove all states which are not passed as arguments.
   *
   * @param states the states which shall be kept.
   */
  public final void clearStates(final BusyReason... states) {
    final List<BusyReason> toKeep = Lists.newArrayList(states);
    // Clearing the AR hint also turns cameraEnabled off, so later startLoading calls take the
    // plain LOADING branch. The loop below removes it from activeStates.
    if (!toKeep.contains(BusyReason.LOADING_WITH_AR_HELP)
        && activeStates.contains(BusyReason.LOADING_WITH_AR_HELP)) {
      stateCounts.remove(BusyReason.LOADING_WITH_AR_HELP);
      cameraEnabled = false;
      ApplicationController.getSettings().hideBusyState(BusyReason.LOADING_WITH_AR_HELP);
    }
    // Removing during iteration works because ConcurrentSkipListSet iterators are weakly
    // consistent and never throw ConcurrentModificationException.
    for (final BusyReason currentState : activeStates) {
      if (!toKeep.contains(currentState)) {
        stateCounts.remove(currentState);
        ApplicationController.getSettings().hideBusyState(currentState);
        activeStates.remove(currentState);
      }
    }
  }

  /** Whether the 3D model is loaded. */
  public final boolean isModelLoaded() {
    // loader must be set before any start or report method runs, since they all call this.
    return loader.loader.state3d.equals(ConfiguratorModel.State3d.LOADED);
  }

  public ProjectPresenter loader;

  /** Busy states which may be shown. */
  public enum BusyReason {
    /** Taking a capture. */
    CAPTURE,
    /** LoadingModel. */
    LOADING,
    /** LoadingModel with the augmented-reality hint. */
    LOADING_WITH_AR_HELP,
    /** The maximum number of configurations has been reached. */
    MAXIMUM_CONFIG_REACHED,
    /** Processing files. */
    PROCESSING,
    /** Saving files. */
    SAVING,
    /** Taking a screenshot. */
    SCREENSHOT,
    /** Taking a white page photo. */
    WHITE_PAGE_PHOTO
  }
}
