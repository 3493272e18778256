package com.talrerel.osmose.core.app.toolbox;

import com.talrerel.osmose.core.configurator.CleanLoadErrorHandler;
import com.talrerel.osmose.core.configurator.ScriptController;
import com.talrerel.osmose.core.configurator.ScreenshotStateTracker;
import com.badlogic.gdx.graphics.Pixmap;
import com.google.common.base.Optional;
import com.talrerel.osmose.core.app.config.ConfigLoadOptions;
import com.talrerel.osmose.core.configurator2.ConfiguratorLauncher;
import com.talrerel.osmose.core.configurator2.ScreenshotGenerator;
import com.talrerel.osmose.core.app.error.ErrorReport;
import com.talrerel.osmose.core.app.exception.LocalizedException;
import com.talrerel.osmose.core.app.listeners.ActionSource;
import com.talrerel.osmose.core.app.listeners.ScreenshotListener;
import com.talrerel.osmose.core.analytics.ApplicationController;
import com.talrerel.osmose.core.util.Pair;
import com.talrerel.osmose.core.model.application.Model;
import com.talrerel.osmose.core.model.enums.application.Strings;
import com.talrerel.osmose.core.model.objects.runtime.Project;
import com.talrerel.osmose.visualization.gdxengine.capture.ScreenshotTarget;
import com.talrerel.osmose.visualization.gdxengine.command2.EngineCommands;
import com.talrerel.osmose.visualization.gdxengine.screen.PartChooserScreen;

import io.reactivex.BackpressureStrategy;
import io.reactivex.Flowable;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.Serializable;

/**
 * Requests screenshots of the 3D scene and keeps the last captured file.
 */
public final class ScreenshotController implements CaptureFileProvider {
    /**
     * The parent presenter.
     */
    ProjectPresenter presenter;

    /**
     * This is set to `true` when we’re requesting a screenshot and set to
     * `false` once the result has been handled.
     * It is used to ignore new requests while one is running.
     */
    boolean loading;

    /**
     * The request that currently is running.
     */
    private ScreenshotRequest request;

    /**
     * Absent until a screenshot is handled while loading.
     */
    Optional<File> file = Optional.absent();

    /**
     * Wraps a captured image together with the running request.
     */
    static ScreenshotGenerator.ScreenshotRequest createScreenshotData(
            final ScreenshotController controller,
            final Pixmap pixmap
    ) {
        // The request comes from the project state set by capture(), not from the controller's own
        // field.
        final ScreenshotGenerator.ScreenshotRequest data = new ScreenshotGenerator.ScreenshotRequest(pixmap);
        data.controllerRequest = controller.presenter.projectState.screenshotRequest;
        // An automatic request on a project with no basic configuration throws here, because the
        // iterator has no first element.
        if (data.controllerRequest.type.isAutomatic()) {
            // automatic screenshots are attached to the first basic configuration of the project
            data.configuration = controller.presenter.projectState.current.project.basicConfigurations().iterator().next();
        }
        return data;
    }

    /**
     * Handles a captured screenshot: automatic runs go on with their next step,
     * other requests are handed to the screenshot listeners.
     */
    static void handleScreenshot(
            final ScreenshotController controller,
            final Pair<File, ScreenshotRequest> result
    ) {
        // The finally block releases the busy dialogs on every path, including the exception
        // thrown for an unsupported automatic type.
        try {
            final File capturedFile = result.first;
            final ScreenshotRequest capturedRequest = result.second;
            // A result that arrives while nothing is loading is reported as an error, and its file
            // is not kept.
            if (controller.loading) {
                controller.file = Optional.of(capturedFile);
                final ScriptController scripts = controller.presenter.scriptExporter;
                final ScreenshotGenerator.ScreenshotType type = capturedRequest.type;
                // Automatic types go to the runner only when the screenshotator setting is on;
                // otherwise they reach the listeners like any other request.
                if (type.isAutomatic() && ApplicationController.getSettings().isScreenshotatorEnabled()) {
                    switch (type) {
                        case AUTOMATIC_CONFIGURATION_POSSIBILITIES: {
                            // An empty queue ends the run (the current script is cleared);
                            // nothing more is loaded.
                            if (scripts.configurations.isEmpty()) {
                                scripts.currentScript = Optional.absent();
                                break;
                            }
                            // The size is read before removal, so the message counts the
                            // configuration about to load; 3 pending shows "Remaining : 3" and
                            // leaves 2.
                            final int size = scripts.configurations.size();
                            ApplicationController.getSettings().showMessage("Remaining : " + size, false);
                            // Takes the head of the queue and loads it cleanly; each load uses the
                            // shared CleanLoadErrorHandler instance.
                            ConfiguratorLauncher.loadConfiguration(
                                    scripts.scriptExecutor,
                                    scripts.configurations.remove(0),
                                    ConfigLoadOptions.ConfigLoadMode.CLEAN_LOAD_CONFIG,
                                    Optional.absent(),
                                    CleanLoadErrorHandler.getInstance()
                            );
                            break;
                        }
                        case AUTOMATIC_FURNITURE:
                            scripts.processNextFurniture();
                            break;
                        case AUTOMATIC_THEME:
                            scripts.processNextTheme();
                            break;
                        default:
                            throw new IllegalArgumentException("Unsupported screenshot type : " + type);
                    }
                } else {
                    for (final ScreenshotListener listener : controller.presenter.listeners.screenshotListeners) {
                        listener.onScreenshotTaken(capturedFile, capturedRequest);
                    }
                }
            } else {
                ApplicationController.getSettings().send(ErrorReport.of(
                        new IllegalStateException("Received a screenshot, but no screenshots should have been loading."))
                        .content);
            }
        } finally {
            // Cleared only after the listeners return, so a capture() call made from inside a
            // listener is still ignored as busy.
            controller.loading = false;
            controller.presenter.dialogs.releaseStates();
        }
    }

    static void handleScreenshotError(final ScreenshotController controller, final Throwable error) {
        controller.loading = false;
        ApplicationController.getSettings().send(ErrorReport.of(error)
                .withProject(controller.presenter.projectState.current).content);
        controller.presenter.dialogs.releaseStates();
    }

    /**
     * Starts a screenshot request, unless one is already running.
     */
    @Override
    public void capture(
            final ScreenshotGenerator.ScreenshotType type,
            final ActionSource.ActionType actionType,
            final Object payload
    ) {
        // One request at a time: calls made while loading are dropped, not queued, and the running
        // request keeps its type and payload.
        if (loading) return; // Ignore it if we are busy with another
        loading = true;
        request = new ScreenshotRequest(type, payload, actionType);
        // createScreenshotData reads the request from the project state, so it must be stored
        // there before any capture starts.
        presenter.projectState.screenshotRequest = request;
        final ScreenshotStateTracker dialogs = presenter.dialogs;
        if (dialogs.incrementState(ScreenshotStateTracker.BusyReason.SCREENSHOT)) {
            dialogs.clearStates(ScreenshotStateTracker.BusyReason.SCREENSHOT);
            ApplicationController.getSettings().showBusyDialog(
                    ScreenshotStateTracker.BusyReason.SCREENSHOT, Optional.absent(), dialogs.isModelLoaded());
            dialogs.activeStates.add(ScreenshotStateTracker.BusyReason.SCREENSHOT);
        }

        // PROJECT captures skip overlay generation and set the render listeners directly.
        if (type.equals(ScreenshotGenerator.ScreenshotType.PROJECT)) {
            EngineCommands.setRenderListeners(
                    error -> {
                        loading = false;
                        ApplicationController.getSettings().send(ErrorReport.ofLocalized(
                                new LocalizedException(Model.instance().text(Strings.ERROR_SCREENSHOT_CREATION), error))
                                .withProject(presenter.projectState.current).content);
                        presenter.dialogs.releaseStates();
                    },
                    new PartChooserScreen()
            );
        } else {
            final Project project = presenter.projectState.current.project;
            // The overlay for the project is generated first, and the screenshot is taken only
            // afterwards, with the overlay as its target.
            presenter.subscriptions.track(
                    "SCREENSHOT_TEXT",
                    Flowable.<ScreenshotTarget>create(emitter -> ScreenshotGenerator.createOverlay(
                            project,
                            emitter
                    ), BackpressureStrategy.BUFFER)
                            .subscribeOn(Schedulers.computation())
                            .first(new PartChooserScreen())
                            .subscribe(screen -> EngineCommands.setRenderListeners(
                                    error -> {
                                        // A screenshot failure ends the request, so later capture()
                                        // calls are accepted again.
                                        loading = false;
                                        ApplicationController.getSettings().send(ErrorReport.ofLocalized(
                                                new LocalizedException(Model.instance().text(Strings.ERROR_SCREENSHOT_CREATION), error))
                                                .withProject(presenter.projectState.current).content);
                                        presenter.dialogs.releaseStates();
                                    },
                                    screen
                            ), error -> {
                                // A failure while generating the overlay ends the request in the
                                // same way as a screenshot failure.
                                loading = false;
                                ApplicationController.getSettings().send(ErrorReport.ofLocalized(
                                        new LocalizedException(Model.instance().text(Strings.ERROR_SCREENSHOT_CREATION), error))
                                        .withProject(presenter.projectState.current).content);
                                presenter.dialogs.releaseStates();
                            })
            );
        }
    }

    @Override
    public Optional<File> getFile() {
        // A recorded file that has since been deleted is reported as absent, while the field keeps
        // the old entry.
        return file.isPresent() && file.get().exists() ? file : Optional.absent();
    }

    /**
     * Holds state and content of a screenshot request.
     */
    public static final class ScreenshotRequest implements Serializable {
        /**
         * The type of screenshot.
         */
        public ScreenshotGenerator.ScreenshotType type = ScreenshotGenerator.ScreenshotType.SCREENSHOT;

        /**
         * Some payload that can be attached to the screenshot capture.
         */
        public Object payload;

        /**
         * The action the screenshot belongs to.
         */
        public ActionSource.ActionType actionType = ActionSource.ActionType.ADD_TO_CART;

        public ScreenshotRequest(
                final ScreenshotGenerator.ScreenshotType type,
                final Object payload,
                final ActionSource.ActionType actionType
        ) {
            this.type = type;
            this.payload = payload;
            this.actionType = actionType;
        }

        /**
         * Gives the SCREENSHOT type, no payload and a null action type; the chained constructor
         * overwrites the ADD_TO_CART initialiser.
         */
        public ScreenshotRequest() {
            this(ScreenshotGenerator.ScreenshotType.SCREENSHOT, null, null);
        }
    }
}
