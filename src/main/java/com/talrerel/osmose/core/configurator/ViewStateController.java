package com.talrerel.osmose.core.configurator;

import com.talrerel.osmose.ar.core.tracking.ArState;
import com.talrerel.osmose.core.analytics.ApplicationController;
import com.talrerel.osmose.core.configurator2.TaskScheduler;
import com.talrerel.osmose.core.app.error.ErrorReport;
import com.talrerel.osmose.core.app.state.ProjectState;
import com.talrerel.osmose.core.app.toolbox.ProjectPresenter;

/** Responsible for updating the state of the view. */
public final class ViewStateController {

  /** The currently used screen, may be null if nothing is displayed. */
  public ProjectPresenter presenter;

  /** Sets the view state back to idle. */
  public final Runnable idleCallback = IdleResetTask.create(this);

  /** Temporization system. */
  public final TaskScheduler handler = new TaskScheduler();

  /**
   * Stores the new AR state and updates the view state of {@link #presenter} accordingly.
   */
  public final void onArStateChanged(final ArState arState) {
    // With no screen shown, AR state changes are dropped. The state is stored before the overlay
    // is notified, so the overlay reads the new value.
    if (presenter != null) {
      final ProjectState arState2 = presenter.getProjectState();
      arState2.arState = arState;
      presenter.overlay.onArStateChanged();
      switch (arState) {
        case AR_SEARCHING:
          setViewState(ViewState.SEARCHING_MARKER);
          break;
        case AR_INITIALIZING:
          setViewState(ViewState.INITIALIZING_AR);
          break;
        case AR_FOLLOWING:
          setViewState(ViewState.AR_STABILIZED);
          break;
        // Any other AR state shows an error and leaves the view state unchanged.
        default:
          ApplicationController.getSettings()
              .showError(
                  ErrorReport.create(new IllegalStateException("Unknown AR state received"))
                      .message);
          break;
      }
    }
  }

  /**
   * Updates the view state of {@link #presenter}.
   *
   * @param newViewState the new desired view state
   */
  public final void setViewState(final ViewState newViewState) {
    if (presenter != null) {
      // A pending idle reset is cancelled on every change, so only the latest VIEW_360_OPENED
      // keeps a scheduled one.
      handler.cancel(idleCallback);
      final ProjectState arState2 = presenter.getProjectState();
      arState2.viewState = newViewState;
      presenter.overlay.onViewStateChanged();
      switch (presenter.getProjectState().viewState) {
        case VIEW_360_OPENED:
          // After 16000 ms (16 s) in VIEW_360_OPENED, IdleResetTask returns the view to IDLE.
          handler.postDelayed(idleCallback, 16000L);
          break;
        default:
          break;
      }
    }
  }

  /** Possible list of view types. */
  public enum ViewState {
    IDLE,
    AR_STABILIZED,
    INITIALIZING_AR,
    SEARCHING_MARKER,
    VIEW_360_OPENED,
    WAITING_FOR_FURNITURE_360,
    /** First step of the white page edition. */
    WHITE_PAGE_EDITION_STEP1,
    /** Second step of the white page edition. */
    WHITE_PAGE_EDITION_STEP2,
    WHITE_PAGE_CAMERA
  }
}
