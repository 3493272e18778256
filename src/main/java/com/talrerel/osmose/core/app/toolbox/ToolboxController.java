/*
 * Keeps track of which toolbox mode is open and which point of information is selected, and turns
 * each mode change into exit and enter notifications for the view listeners plus overlay and
 * rendering requests. setMode is the hub: toggle, setPointOfInformation, closeIfOpen, onClose,
 * onFurnitureChanged and onEditionChanged all go through it, and every change except NO_TOOLBOX to
 * NO_TOOLBOX ends with a rendering request to the configuration service's toolbox. Separately,
 * setPoicEnabled switches labels and setPoiiEnabled switches glow for the selected configuration,
 * and each turns the other off. The overlay methods drive visibility through the presenter's
 * OverlayState.
 */
package com.talrerel.osmose.core.app.toolbox;

import com.talrerel.osmose.core.configurator.ScreenshotStateTracker;
import com.google.common.base.Optional;
import com.talrerel.osmose.core.app.config.ConfigLoadOptions;
import com.talrerel.osmose.core.app.error.ErrorReport;
import com.talrerel.osmose.core.app.listeners.ConfigurationListener;
import com.talrerel.osmose.core.app.listeners.ProjectListener;
import com.talrerel.osmose.core.app.listeners.ToolboxListener;
import com.talrerel.osmose.core.app.listeners.ViewListener;
import com.talrerel.osmose.core.analytics.ApplicationController;
import com.talrerel.osmose.core.configurator.OverlayState;
import com.talrerel.osmose.core.configurator.ViewStateController;
import com.talrerel.osmose.core.model.objects.runtime.Configuration;
import com.talrerel.osmose.core.model.objects.runtime.Project;
import com.talrerel.osmose.core.model.objects.server.PointOfInformation;
import com.talrerel.osmose.visualization.gdxengine.command2.EngineCommands;
import com.talrerel.osmose.visualization.gdxengine.layout.OverlayTracker;

import lombok.Getter;

/**
 * Controls displays of the various view related controllers.
 */
public final class ToolboxController implements Toolbox, ProjectListener, ConfigurationListener {
    /**
     * ProjectPresenter to interact with the rest of the application.
     */
    ProjectPresenter presenter;

    /**
     * Starts at NO_TOOLBOX and is assigned only by setMode, which picks the exit notifications
     * from its old value.
     */
    @Getter
    ToolboxMode mode = ToolboxMode.NO_TOOLBOX;
    /**
     * Must be present whenever setMode enters POII, because the POII entry step calls get() on it,
     * which throws on an absent Guava Optional.
     */
    @Getter Optional<PointOfInformation> pointOfInformation =
            Optional.absent();
    /**
     * Sent to the engine each time applyTransparency runs.
     */
    @Getter
    boolean transparent;
    /**
     * Flags for labels and glow; setPoicEnabled and setPoiiEnabled store the requested value
     * before any other step, even when no configuration is selected.
     */
    boolean poicEnabled, poiiEnabled;

    /**
     * Entering CONFIGURATION calls get() on this and uses its endId to find the configuration, so
     * it must hold a tooltip before that mode is set.
     */
    Optional<OverlayTracker.Tooltip> tooltip;

    /**
     * Selecting the open mode closes it: toggle(CATALOG) while in CATALOG goes to NO_TOOLBOX,
     * while toggle(THEMES) in that state leaves CATALOG for THEMES.
     */
    public void toggle(final ToolboxMode newMode) {
        if (mode == newMode) {
            setMode(ToolboxMode.NO_TOOLBOX);
        } else {
            setMode(newMode);
        }
    }

    @Override
    public void setPointOfInformation(final Optional<PointOfInformation> pointOfInformation) {
        // Stored before setMode(POII) so the POII entry step can hand the point to the view
        // listeners.
        this.pointOfInformation = pointOfInformation;
        if (pointOfInformation.isPresent()) {
            setMode(ToolboxMode.POII);
            // Opening a point also asks the configuration service's toolbox to enable rendering,
            // on top of the request setMode has already made.
            ApplicationController.getConfigurationService().getToolbox().setRenderingEnabled(true);
        } else {
            setMode(ToolboxMode.NO_TOOLBOX);
            // setMode has just set mode to NO_TOOLBOX, so this passes false.
            ApplicationController.getConfigurationService().getToolbox().setRenderingEnabled(
                    mode != ToolboxMode.NO_TOOLBOX
            );
        }
    }

    /**
     * Closing from outside goes through setMode, so the exit notifications for the current mode
     * still fire.
     */
    @Override public void onClose() { setMode(ToolboxMode.NO_TOOLBOX); }
    @Override public void onOpen() {}

    @Override
    public final void onFurnitureChanged() {
        // Only modes built with a true flag close here; for example CONFIGURATION and THEMES
        // close, while CATALOG and PROJECT_EDITION stay open.
        if (mode.closeOnFurnitureChange) {
            setMode(ToolboxMode.NO_TOOLBOX);
        }
    }

    @Override
    public final void onProjectLoaded(final Project project) {}

    @Override
    public void onEditionChanged(final boolean isDialog) {
        // For a dialog edition, the current mode is closed; PROJECT_EDITION is then reopened only
        // when the project id is above zero, so listeners get onProjectEditionExit followed by
        // onProjectEditionEnter. Any other mode, or an id of 0 or less, stays closed; when
        // isDialog is false nothing changes.
        if (isDialog) {
            final ToolboxMode oldMode = mode;
            setMode(ToolboxMode.NO_TOOLBOX);
            if (oldMode == ToolboxMode.PROJECT_EDITION && ApplicationController
                    .getConfigurationService().getProjectState().current.project.id() > 0) {
                setMode(ToolboxMode.PROJECT_EDITION);
            }
        }
    }

    @Override
    public void setRenderingEnabled(final boolean renderingEnabled) {
        // Only disabling has an effect: with a ready engine the scene is reset, while enabling, or
        // any call before the engine is ready, does nothing here.
        if (EngineCommands.isEngineReady() && !renderingEnabled) {
            EngineCommands.resetScene();
        }
    }

    /**
     * Applies the transparency option to the 3D rendering.
     */
    final void applyTransparency() {
        // Engine errors from this call go through the shared ScreenshotErrorHandler to
        // handleError, so they are reported without the project attached.
        EngineCommands.setTransparency(
                ScreenshotErrorHandler.getInstance(),
                transparent
        );
    }

    /**
     * Sends only the error itself; the other engine callbacks in this class attach the current
     * project with withProject.
     */
    static void handleError(final Exception error) {
        ApplicationController.getSettings().send(ErrorReport.of(error).content);
    }

    /**
     * Toggles the labels of the selected configuration.
     * Enabling them disables the glow.
     *
     * @see EngineCommands#seekFrame(EngineCommands.ErrorCallback, long, boolean)
     */
    public void setPoicEnabled(final boolean active, final boolean request3DScene) {
        // nothing to do if the engine is needed but not ready
        if (!EngineCommands.isEngineReady() && request3DScene) return;
        // The guard above stops only calls that need the engine, so status updates with
        // request3DScene false still run before the engine is ready.
        poicEnabled = active;
        if (poicEnabled) {
            // Labels and glow exclude each other. Turning glow off does not call back into
            // setPoicEnabled, so there is no recursion.
            setPoiiEnabled(false, request3DScene);
            // With no selected configuration, the flag stays true but neither the listeners nor
            // the engine are told.
            final Optional<Configuration> selection =
                    presenter.projectState.current.selectedConfiguration();
            if (selection.isPresent()) {
                for (final ToolboxListener listener : presenter.listeners.toolboxListeners) {
                    listener.setLabels(true);
                }
                if (request3DScene) {
                    EngineCommands.seekFrame(error -> {
                                // On engine failure the labels are switched off with
                                // request3DScene still true, so if the engine is ready it is sent
                                // seekFrame(-1, false) and the listeners drop their labels; the
                                // error is then reported with the project.
                                setPoicEnabled(false, request3DScene);
                                ApplicationController.getSettings().send(ErrorReport.of(error)
                                        .withProject(presenter.projectState.current).content);
                            }, selection.get().instanceId(),
                            true);
                }
            }
        } else {
            if (request3DScene) {
                // -1 is the same value setPoiiEnabled passes when there is no selection.
                EngineCommands.seekFrame(error -> ApplicationController.getSettings().send(ErrorReport.of(error)
                        .withProject(presenter.projectState.current).content), -1L, false);
            }
            // Listeners drop their labels whether or not the engine was asked, so engine status
            // callbacks also keep the listeners in step.
            for (final ToolboxListener listener : presenter.listeners.toolboxListeners) {
                listener.setLabels(false);
            }
        }
    }

    /**
     * Toggle the highlighting of the selected {@link com.talrerel.osmose.core.model.objects.runtime.Configuration}.
     * Enabling it disables the labels.
     *
     * @see EngineCommands#setCurrentFrame(EngineCommands.ErrorCallback, long, boolean)
     */
    public void setPoiiEnabled(final boolean active, final boolean request3DScene) {
        // nothing to do if the engine is needed but not ready
        if (!EngineCommands.isEngineReady() && request3DScene) return;
        poiiEnabled = active;
        if (poiiEnabled) {
            // Labels go off first; with request3DScene true this also sends seekFrame(-1, false)
            // before the setCurrentFrame call below.
            setPoicEnabled(false, request3DScene);
            Optional<Configuration> selection =
                    presenter.projectState.current.selectedConfiguration();
            // A selected room is handled like no selection, so the engine gets -1 for it; unlike
            // the labels case, glow listeners are still told true.
            if (selection.isPresent() && selection.get().isRoom()) {
                selection = Optional.absent(); // rooms are not highlighted
            }
            for (final ToolboxListener listener : presenter.listeners.toolboxListeners) {
                listener.setGlow(true);
            }
            if (request3DScene) {
                // A failure switches glow off through this same method, which sends
                // setCurrentFrame(-1, false) and clears the listeners' glow, then the error is
                // reported with the project.
                EngineCommands.setCurrentFrame(error -> {
                            setPoiiEnabled(false, request3DScene);
                            ApplicationController.getSettings().send(ErrorReport.of(error)
                                    .withProject(presenter.projectState.current).content);
                        }, selection.isPresent() ? selection.get().instanceId() : -1L, true);
            }
        } else {
            if (request3DScene) {
                EngineCommands.setCurrentFrame(error -> ApplicationController.getSettings().send(ErrorReport.of(error)
                        .withProject(presenter.projectState.current).content), -1L, false);
            }
            // Listeners lose their glow even when only the flag is being brought in line with an
            // engine status.
            for (final ToolboxListener listener : presenter.listeners.toolboxListeners) {
                listener.setGlow(false);
            }
        }
    }

    /**
     * The engine tells whether the labels are on: the flag and the listeners follow, without
     * asking the engine again.
     */
    public void onPoicStatus(final Boolean enabled) {
        // enabled is unboxed here, so a null Boolean throws NullPointerException.
        setPoicEnabled(enabled, false);
    }

    /**
     * The engine tells whether the highlight is on: the flag and the listeners follow, without
     * asking the engine again.
     */
    public void onPoiiStatus(final Boolean enabled) {
        // Same unboxing rule as onPoicStatus.
        setPoiiEnabled(enabled, false);
    }

    /**
     * Close any open view.
     *
     * @return whether a blocking view was found or something has been closed
     */
    @Override
    public boolean closeIfOpen() {
        // Checks run in order: a blocking view returns true with nothing closed, then an open
        // point of information is closed, then any mode other than NO_TOOLBOX.
        for (final ViewListener listener : presenter.listeners.viewListeners) {
            if (listener.isBlocking()) {
                return true;
            }
        }
        if (pointOfInformation.isPresent()) {
            // Example: with a point open in POII, the first call clears it and goes to NO_TOOLBOX,
            // returning true; a second call finds nothing to close and returns false.
            setPointOfInformation(Optional.absent());
            return true;
        } else if (mode != ToolboxMode.NO_TOOLBOX) {
            setMode(ToolboxMode.NO_TOOLBOX);
            return true;
        }
        return false;
    }

    /**
     * Shows the overlay if it is hidden.
     *
     * @see OverlayState#setVisible(boolean)
     */
    @Override
    public void showOverlay() {
        final OverlayState displayState = presenter.overlay;
        // Only HIDDEN changes; DISPLAYED and FORCE_DISPLAYED are left as they are, so a forced
        // overlay is never downgraded here.
        switch (displayState.visibility) {
            case HIDDEN:
                displayState.setVisible(true);
                displayState.visibility = OverlayState.OverlayVisibility.DISPLAYED;
                return;
            default:
        }
    }

    @Override
    public void refreshOverlay() {
        presenter.overlay.refresh();
    }

    /**
     * Forces the overlay to be shown
     *
     * @param force should the state be forced
     */
    @Override
    public void setOverlayForced(final boolean force) {
        final OverlayState displayState = presenter.overlay;
        // Forcing makes a hidden overlay visible and marks it FORCE_DISPLAYED from any state;
        // unforcing only demotes FORCE_DISPLAYED to DISPLAYED, so a HIDDEN or DISPLAYED overlay
        // stays unchanged.
        if (force) {
            if (displayState.visibility.equals(OverlayState.OverlayVisibility.HIDDEN)) {
                displayState.setVisible(true);
            }
            displayState.visibility = OverlayState.OverlayVisibility.FORCE_DISPLAYED;
        } else if (displayState.visibility.equals(OverlayState.OverlayVisibility.FORCE_DISPLAYED)) {
            displayState.visibility = OverlayState.OverlayVisibility.DISPLAYED;
        }
    }

    @Override
    public void releaseState(final ScreenshotStateTracker.BusyReason busyReason) {
        // Releases only the given reason, unlike the no-argument releaseStates used by the
        // screenshot handlers.
        presenter.dialogs.releaseStates(busyReason);
    }

    /**
     * Restarts the idle callback if the view is currently 360.
     */
    @Override
    public void reset360View() {
        final ViewStateController timers = presenter.timers;
        // Without an attached presenter there is no view state to read, so nothing is done.
        if (timers.presenter == null) return;
        switch (timers.presenter.getProjectState().viewState) {
            case VIEW_360_OPENED:
                // The pending idle callback is cancelled before being posted again with no delay;
                // every other view state leaves the timers alone.
                timers.handler.cancel(timers.idleCallback);
                timers.handler.postDelayed(timers.idleCallback, 0L);
                return;
            default:
                return;
        }
    }

    /**
     * Set the toolbox, meaning what content is displayed to the user.
     * The view listeners are told which mode is left and which mode is entered.
     */
    @Override
    public void setMode(final ToolboxMode newMode) {
        // processed is false only for NO_TOOLBOX to NO_TOOLBOX, which skips the exit notifications
        // and the final rendering request; any other same-mode call, such as CATALOG to CATALOG,
        // still runs exit and then enter.
        boolean processed = true;
        if (newMode.equals(mode) && newMode.equals(ToolboxMode.NO_TOOLBOX)) {
            processed = false;
        } else {
            newMode.equals(mode);
            // Exit notifications use the old mode; every listed mode asks the configuration
            // service's toolbox to show the overlay again except POII and SCREENSHOTATOR_TOOLS,
            // and NO_TOOLBOX has no exit step.
            switch (mode) {
                case CATALOG:
                    for (final ViewListener listener : presenter.listeners.viewListeners) {
                        listener.onCatalogExit();
                    }
                    ApplicationController.getConfigurationService().getToolbox().showOverlay();
                    break;
                case CATALOG_REPLACE:
                    for (final ViewListener listener : presenter.listeners.viewListeners) {
                        listener.onCatalogReplaceExit();
                    }
                    ApplicationController.getConfigurationService().getToolbox().showOverlay();
                    break;
                case CONFIGURATION:
                    for (final ViewListener listener : presenter.listeners.viewListeners) {
                        listener.onConfigurationExit();
                    }
                    ApplicationController.getConfigurationService().getToolbox().showOverlay();
                    break;
                case RECAP_ONLY:
                    for (final ViewListener listener : presenter.listeners.viewListeners) {
                        final ViewListener.RecapMode recapMode = ViewListener.RecapMode.NONE;
                        listener.onRecapExit();
                    }
                    ApplicationController.getConfigurationService().getToolbox().showOverlay();
                    break;
                case RECAP_CART:
                    for (final ViewListener listener : presenter.listeners.viewListeners) {
                        final ViewListener.RecapMode recapMode = ViewListener.RecapMode.CART;
                        listener.onRecapExit();
                    }
                    ApplicationController.getConfigurationService().getToolbox().showOverlay();
                    break;
                case RECAP_DIRECT_SEND:
                    for (final ViewListener listener : presenter.listeners.viewListeners) {
                        final ViewListener.RecapMode recapMode = ViewListener.RecapMode.DIRECT_SEND;
                        listener.onRecapExit();
                    }
                    ApplicationController.getConfigurationService().getToolbox().showOverlay();
                    break;
                case POII:
                    for (final ViewListener listener : presenter.listeners.viewListeners) {
                        listener.onPoiExit();
                    }
                    break;
                case PROJECT_EDITION:
                    for (final ViewListener listener : presenter.listeners.viewListeners) {
                        listener.onProjectEditionExit();
                    }
                    ApplicationController.getConfigurationService().getToolbox().showOverlay();
                    break;
                case SETTINGS:
                    for (final ViewListener listener : presenter.listeners.viewListeners) {
                        listener.onSettingsExit();
                    }
                    ApplicationController.getConfigurationService().getToolbox().showOverlay();
                    break;
                case SCREENSHOTATOR_TOOLS:
                    for (final ViewListener listener : presenter.listeners.viewListeners) {
                        listener.onScreenshotatorExit();
                    }
                    break;
                case THEMES:
                    for (final ViewListener listener : presenter.listeners.viewListeners) {
                        listener.onThemesExit();
                    }
                    ApplicationController.getConfigurationService().getToolbox().showOverlay();
                    break;
                default:
            }
        }
        // mode is assigned before the enter notifications, so a listener that reads getMode during
        // its callback sees the new mode.
        mode = newMode;
        if (mode != ToolboxMode.NO_TOOLBOX) {
            switch (mode) {
                case CATALOG:
                    for (final ViewListener listener : presenter.listeners.viewListeners) {
                        listener.onCatalogEnter();
                    }
                    ApplicationController.getConfigurationService().getToolbox().refreshOverlay();
                    break;
                case CATALOG_REPLACE:
                    // If the selection is missing, cannot be displayed or its furniture has no
                    // collection, the enter step is skipped, yet mode stays CATALOG_REPLACE and
                    // rendering is still enabled at the end.
                    final Optional<Configuration> selection = ApplicationController.getConfigurationService()
                            .getProjectState().current.selectedConfiguration();
                    if (!selection.isPresent()) break;
                    if (!selection.get().canBeDisplayed()) {
                        break;
                    }
                    if (!selection.get().furniture().collection().isPresent())  break;
                    for (final ViewListener listener : presenter.listeners.viewListeners) {
                        listener.onCatalogReplaceEnter(selection.get());
                    }
                    ApplicationController.getConfigurationService().getToolbox().refreshOverlay();
                    break;
                case CONFIGURATION:
                    // Looks up the configuration by the tooltip's endId; a missing or
                    // undisplayable result leaves the mode set without notifying anyone.
                    final Optional<Configuration> configuration = ApplicationController.getConfigurationService()
                            .getProjectState().current.configuration(tooltip.get().endId);
                    if (!configuration.isPresent()) break;
                    if (!configuration.get().canBeDisplayed()) {
                        break;
                    }
                    for (final ViewListener listener : presenter.listeners.viewListeners) {
                        listener.onConfigurationEnter(configuration.get(), tooltip.get());
                    }
                    ApplicationController.getConfigurationService().getToolbox().refreshOverlay();
                    break;
                case RECAP_ONLY:
                    for (final ViewListener listener : presenter.listeners.viewListeners) {
                        listener.onRecapEnter(ViewListener.RecapMode.NONE);
                    }
                    ApplicationController.getConfigurationService().getToolbox().refreshOverlay();
                    break;
                case RECAP_CART:
                    for (final ViewListener listener : presenter.listeners.viewListeners) {
                        listener.onRecapEnter(ViewListener.RecapMode.CART);
                    }
                    ApplicationController.getConfigurationService().getToolbox().refreshOverlay();
                    break;
                case RECAP_DIRECT_SEND:
                    for (final ViewListener listener : presenter.listeners.viewListeners) {
                        listener.onRecapEnter(ViewListener.RecapMode.DIRECT_SEND);
                    }
                    ApplicationController.getConfigurationService().getToolbox().refreshOverlay();
                    break;
                case POII:
                    for (final ViewListener listener : presenter.listeners.viewListeners) {
                        // get() throws on an absent point, so POII must be entered through
                        // setPointOfInformation or with a point already stored.
                        listener.onPoiEnter(pointOfInformation.get());
                    }
                    break;
                case PROJECT_EDITION:
                    for (final ViewListener listener : presenter.listeners.viewListeners) {
                        listener.onProjectEditionEnter();
                    }
                    ApplicationController.getConfigurationService().getToolbox().refreshOverlay();
                    break;
                case SETTINGS:
                    for (final ViewListener listener : presenter.listeners.viewListeners) {
                        listener.onSettingsEnter();
                    }
                    ApplicationController.getConfigurationService().getToolbox().refreshOverlay();
                    break;
                case SCREENSHOTATOR_TOOLS:
                    for (final ViewListener listener : presenter.listeners.viewListeners) {
                        listener.onScreenshotatorEnter();
                    }
                    break;
                case THEMES:
                    // With no themes, THEMES is still the mode, but no listener is told and the
                    // overlay is not refreshed.
                    if (!ConfigLoadOptions.getThemes().isEmpty()) {
                        for (final ViewListener listener : presenter.listeners.viewListeners) {
                            listener.onThemesEnter();
                        }
                        ApplicationController.getConfigurationService().getToolbox().refreshOverlay();
                    }
                    break;
                default:
            }
        }
        // Every processed change ends by telling the configuration service's toolbox whether
        // rendering is needed: true for any mode other than NO_TOOLBOX.
        if (processed)
            ApplicationController.getConfigurationService().getToolbox()
                    .setRenderingEnabled(mode != ToolboxMode.NO_TOOLBOX);
    }
}
