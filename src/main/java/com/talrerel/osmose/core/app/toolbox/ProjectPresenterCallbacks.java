/*
 * Passes ProjectState notifications on to the presenter's listener lists and turns project and
 * capture changes into saves through the product service, with onProjectDeleted as the failure
 * handler. It holds only the presenter reference and reads the presenter's fields on each call, so
 * it sees whatever the presenter holds at that moment. A capture saved in an editor mode can also
 * queue an UPDATE_CAPTURE load through the presenter's loader.
 */
package com.talrerel.osmose.core.app.toolbox;

import com.google.common.base.Optional;
import com.google.common.collect.Sets;
import com.talrerel.osmose.ar.core.tracking.ArState;
import com.talrerel.osmose.core.analytics.ApplicationController;
import com.talrerel.osmose.core.app.error.ErrorReport;
import com.talrerel.osmose.core.app.listeners.AccessoryListener;
import com.talrerel.osmose.core.app.listeners.ConfigurationListener;
import com.talrerel.osmose.core.app.listeners.DataListener;
import com.talrerel.osmose.core.app.listeners.ProjectListener;
import com.talrerel.osmose.core.configurator.ConfiguratorModel;
import com.talrerel.osmose.core.app.config.ConfigLoadOptions;
import com.talrerel.osmose.core.app.state.ProjectState;
import com.talrerel.osmose.core.capture.persistence.CaptureManager.CapturePart;
import com.talrerel.osmose.core.model.enums.project.EnvironmentType;
import com.talrerel.osmose.core.model.objects.runtime.Configuration;
import com.talrerel.osmose.core.model.objects.runtime.Project;
import com.talrerel.osmose.core.model.objects.runtime.environments.EnvironmentManager;
import com.talrerel.osmose.core.model.objects.runtime.environments.captures.BaseCapture;
import com.talrerel.osmose.core.model.objects.runtime.environments.captures.UserCapture;
import com.talrerel.osmose.core.model.objects.runtime.environments.captures.WhitePageCapture;
import com.talrerel.osmose.visualization.gdxengine.scene.SceneLoader;

import java.util.Collection;

/**
 * Built by the ProjectPresenter constructor and handed to its ProjectState.
 */
final class ProjectPresenterCallbacks implements ProjectState.Callbacks {
  private final ProjectPresenter presenter;

  ProjectPresenterCallbacks(final ProjectPresenter projectPresenter) {
    presenter = projectPresenter;
  }

  // region ProjectState.Callbacks

  @Override
  public final void onProjectChanged() {
    for (final DataListener dataListener :
        presenter.listeners.dataListeners) {
      dataListener.onProjectChanged();
    }
  }

  @Override
  public final void onTrackingChanged() {
    // While the presenter is started in a camera mode, losing AR_FOLLOWING switches both POI
    // overlays off before the data listeners hear of the change.
    if (presenter.started
        && presenter.projectState.mode
            .useCamera()
        && !presenter.projectState.arState
            .equals(ArState.AR_FOLLOWING)) {
      presenter.uiState.setPoicEnabled(false, true);
      presenter.uiState.setPoiiEnabled(false, true);
    }
    for (final DataListener dataListener :
        presenter.listeners.dataListeners) {
      dataListener.onTrackingChanged();
    }
  }

  @Override
  public final void onEditorStateChanged() {
    for (final DataListener dataListener :
        presenter.listeners.dataListeners) {
      dataListener.onEditorStateChanged();
    }
  }

  @Override
  public final void onLoadingStarted() {
    for (final DataListener dataListener :
        presenter.listeners.dataListeners) {
      dataListener.onLoadingStarted();
    }
  }

  @Override
  public final void onLoadingEnded() {
    for (final DataListener dataListener :
        presenter.listeners.dataListeners) {
      dataListener.onLoadingEnded();
    }
  }

  @Override
  public final void onMarkerAdded(final long oldMarkerId, final long newMarkerId) {
    // Markers reach the scene only once it is ready. The first flag is the negation of
    // isMarkerKnown for the id pair.
    if (SceneLoader.isReady()) {
      SceneLoader.addMarker(
          e_ ->
              ApplicationController.getSettings()
                  .report(
                      ErrorReport.of(e_)
                          .withState(presenter.projectState.current)
                          .report),
          !presenter.projectState.isMarkerKnown(oldMarkerId, newMarkerId),
          oldMarkerId,
          newMarkerId);
    }
  }

  @Override
  public final void onMarkerRemoved(final long oldMarkerId, final long newMarkerId) {
    if (SceneLoader.isReady()) {
      // Removal passes whether the marker is visible, for the same id pair.
      SceneLoader.removeMarker(
          e_ ->
              ApplicationController.getSettings()
                  .report(
                      ErrorReport.of(e_)
                          .withState(presenter.projectState.current)
                          .report),
          presenter.projectState.isMarkerVisible(oldMarkerId, newMarkerId),
          oldMarkerId,
          newMarkerId);
    }
  }

  @Override
  public final void onModelsLoaded() {
    // Project listeners hear about the load first, and then configuration listeners get
    // onConfigurationChanged(true).
    for (final ProjectListener projectListener :
        presenter.listeners.projectListeners) {
      projectListener.onModelsLoaded();
    }
    // The scene shows the loaded configurations: a running screenshot script takes its shot.
    for (final ConfigurationListener configurationListener :
        presenter.listeners.configurationListeners) {
      configurationListener.onConfigurationChanged(true);
    }
  }
  // endregion

  // region ProjectState.Callbacks

  @Override
  public final void onProjectModified(
      final Project project,
      final boolean updateMarkers,
      final Collection<Configuration> addedConfigurations,
      final Collection<Configuration> updatedConfigurations,
      final Collection<Configuration> removedConfigurations) {
    // Saves the project with the added, updated and removed configurations. handleProjectId
    // receives the resulting id and a failure goes to onProjectDeleted. Configuration listeners
    // are notified after the call.
    ApplicationController.getProductService()
        .saveProject(
            project,
            addedConfigurations,
            updatedConfigurations,
            removedConfigurations,
            presenter.projectState::handleProjectId,
            e -> presenter.onProjectDeleted(e));
    for (final ConfigurationListener configurationListener :
        presenter.listeners.configurationListeners) {
      configurationListener.onProjectModified(updateMarkers);
    }
  }

  @Override
  public final void onEvent(final ProjectState.Event event) {
    for (final AccessoryListener accessoryListener :
        presenter.listeners.accessoryListeners) {
      accessoryListener.onEvent(event);
    }
  }

  @Override
  public final void onCaptureModified(
      final BaseCapture captureToSave, final boolean saveProjectToo) {
    final CapturePart[] parts;
    // The capture parts saved depend on the mode: all three in the white page editor and only the
    // photo in exposure fix. In any other mode nothing is saved or reloaded.
    switch (presenter.projectState.mode) {
      case WHITEPAGE_EDITOR:
        parts =
            new CapturePart[] {
              CapturePart.ORIGINAL_PHOTO, CapturePart.PHOTO, CapturePart.CAMERA_PARAMETERS
            };
        break;
      case EXPOSURE_FIX:
        parts = new CapturePart[] {CapturePart.PHOTO};
        break;
      default:
        parts = null;
        break;
    }
    if (parts != null) {
      ApplicationController.getProductService()
          .saveCapture(
              captureToSave,
              parts,
              given0 -> presenter.onProjectDeleted(given0));
      if (saveProjectToo) {
        switch (captureToSave.type()) {
          case USER:
            {
              // The current user captures are copied out before params.project.clear(), then
              // merged with the saved capture and added back. The reload is an UPDATE_CAPTURE with
              // a USER_CAPTURE environment.
              presenter.projectState.captureUpdated = true;
              final ConfiguratorModel loader = presenter.loader;
              final ConfigLoadOptions current = presenter.projectState.current;
              final UserCapture userCapture = (UserCapture) captureToSave;
              final ConfigLoadOptions params = current.copy();
              final EnvironmentManager.Captures<UserCapture> captures = new EnvironmentManager.Captures<>();
              params.project.environment().userCaptures().copyIn(captures);
              captures.merge(Sets.newHashSet(new UserCapture[] {userCapture}));
              params.project.clear();
              params.project.environment().setType(EnvironmentType.USER_CAPTURE);
              params.loadMode = ConfigLoadOptions.ConfigLoadMode.UPDATE_CAPTURE;
              params.project.environment().userCaptures().add(captures.all());
              loader.onProjectRequest(params);
              break;
            }
          case WHITEPAGE:
            // A white page capture goes to the page detector instead of a reload.
            presenter.captureState.standardProcessor.applyCapture((WhitePageCapture) captureToSave);
            break;
          default:
            throw new IllegalArgumentException("Unsupported capture type : " + captureToSave.type());
        }
      }
    }
  }

  @Override
  public final void onActiveConfigurationChanged(
      final Optional<Configuration> activeConfiguration) {
    // An absent active configuration counts as a room. POIC turns off when the current state
    // disallows it or the active configuration is a room, and POII also turns off when no
    // configuration is selected.
    final boolean currentConfigIsRoom =
        !activeConfiguration.isPresent()
            || activeConfiguration.get().isRoom();
    if (!presenter.projectState.current.canShowPoic()
        || currentConfigIsRoom) {
      presenter.uiState.setPoicEnabled(false, true);
    }
    if (!presenter.projectState.current.canShowPoii()
        || currentConfigIsRoom
        || !presenter.projectState.current.selectedConfiguration().isPresent()) {
      presenter.uiState.setPoiiEnabled(false, true);
    }
    for (final ProjectListener projectListener :
        presenter.listeners.projectListeners) {
      projectListener.onActiveConfigurationChanged();
    }
  }
  // endregion
}
