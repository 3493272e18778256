/*
 * Saves projects, their configurations and their captures to the local databases. save and
 * saveProject both go through store, which writes the project row, the configuration rows and the
 * links between them, and returns the project id. run executes that work on the database executor
 * and posts the result or the error back through the UI scheduler. save first builds a copy of the
 * shown project that holds the new capture, and that copy is what store writes. saveCapture does
 * not go through run and calls the capture manager on the caller's thread.
 */
package com.talrerel.osmose.core.app.services.product;

import com.talrerel.osmose.core.analytics.ApplicationController;
import com.talrerel.osmose.core.app.config.ConfigLoadOptions;
import com.talrerel.osmose.core.app.error.ErrorReport;
import com.talrerel.osmose.core.cache.CacheContext;
import com.talrerel.osmose.core.cache.database.dao.ConfigurationDao;
import com.talrerel.osmose.core.capture.persistence.CaptureManager;
import com.talrerel.osmose.core.db.capture.ProjectTable;
import com.talrerel.osmose.core.model.enums.project.EnvironmentType;
import com.talrerel.osmose.core.model.objects.runtime.Configuration;
import com.talrerel.osmose.core.model.objects.runtime.Project;
import com.talrerel.osmose.core.model.objects.runtime.environments.captures.BaseCapture;
import com.talrerel.osmose.core.model.objects.runtime.environments.captures.UserCapture;
import com.talrerel.osmose.core.model.objects.runtime.environments.captures.WhitePageCapture;
import com.talrerel.osmose.core.model.objects.server.ServerCapture;
import com.talrerel.osmose.core.util.Pair;

import io.reactivex.functions.Consumer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Saves projects, their configurations and their captures in the user's database (the project,
 * configuration and capture tables), on the database thread. The callbacks run on the UI
 * scheduler.
 */
public final class ProductServiceImpl implements ProductService {

    @Override
    public void save(final ConfigLoadOptions options, final BaseCapture capture,
                     final Consumer<Project> onSaved) {
        // The capture goes into a copy, so the shown project changes only when the saved one is
        // loaded.
        final Project project = options.project.copy();
        options.project.environment().copyIn(project.environment());
        // Any capture that is not WHITEPAGE is cast to UserCapture. Another capture type fails
        // here on the caller's thread, before any work is queued.
        if (capture.type() == BaseCapture.CaptureType.WHITEPAGE) {
            project.environment().setType(EnvironmentType.WHITEPAGE_CAPTURE);
            project.environment().whitePageCaptures().set((WhitePageCapture) capture);
        } else {
            project.environment().setType(EnvironmentType.USER_CAPTURE);
            project.environment().userCaptures().set((UserCapture) capture);
        }
        // Configurations with a negative id have no row yet, so they are the ones inserted. Saved
        // configurations are not rewritten. For example, ids 5, -1 and -1 give two inserts and
        // leave row 5 alone.
        run(() -> {
            final List<Configuration> unsaved = new ArrayList<>();
            for (final Configuration configuration : project.allConfigurations()) {
                if (configuration.getId() < 0) {
                    unsaved.add(configuration);
                }
            }
            // The id is set on the copy before the capture is saved, because a new capture is
            // linked through project.id(). For a new project, store returns the id of the inserted
            // row and does not set it itself.
            project.setId(store(project, unsaved, Collections.<Configuration>emptyList(),
                    Collections.<Configuration>emptyList()));
            final CaptureManager captures = CacheContext.captureManager();
            // A negative capture id means the capture has no row yet, so it is inserted for this
            // project. Otherwise every part of the existing capture is rewritten.
            if (capture.id() < 0) {
                captures.saveCaptures(capture.type(), Collections.singleton(capture), project.id());
            } else {
                captures.updateCaptureInBackground(capture, CaptureManager.CapturePart.values());
            }
            // The copy reaches onSaved on the UI scheduler. A failure of the work, or one thrown
            // by onSaved, is passed to the application's error reporting.
            return project;
        }, onSaved, error -> ApplicationController.getSettings().report(ErrorReport.of(error).report));
    }

    @Override
    public void saveProject(final Project project,
                            final Collection<Configuration> addedConfigurations,
                            final Collection<Configuration> updatedConfigurations,
                            final Collection<Configuration> removedConfigurations,
                            final Consumer<Long> onProjectId, final Consumer<Throwable> onError) {
        // isNew is read on the caller's thread before the work is queued. store never writes the
        // id back, so the id is handed on only for a project that had none.
        final boolean isNew = project.id() < 0;
        // Exceptions from store or from the id callback reach onError on the UI scheduler. On
        // success, a project that already had an id gets no callback.
        run(() -> store(project, addedConfigurations, updatedConfigurations, removedConfigurations),
                projectId -> {
                    if (isNew) {
                        onProjectId.accept(projectId);
                    }
                }, onError);
    }

    @Override
    public void saveCapture(final BaseCapture capture, final CaptureManager.CapturePart[] parts,
                            final Consumer<Throwable> onError) {
        // This call does not go through run. It executes on the caller's thread, and a synchronous
        // Exception reaches onError right away on that same thread.
        try {
            CacheContext.captureManager().updateCaptureInBackground(capture, parts);
        } catch (final Exception e) {
            accept(onError, e, null);
        }
    }

    /**
     * Inserts a new project or updates a saved one, then its configurations and their links to
     * it; returns the project's id. The project's own id is left to the caller.
     */
    private static long store(final Project project, final Collection<Configuration> added,
                              final Collection<Configuration> updated,
                              final Collection<Configuration> removed) {
        // Runs on the database executor. Project rows and their configuration links live in the
        // local project table, and configuration rows go through the cache database's DAO.
        final CacheContext context = CacheContext.instance();
        final ProjectTable projects = context.localDatabase.projectTable;
        final ConfigurationDao configurations = context.database.configurationDao();
        final long projectId;
        if (project.id() < 0) {
            // A negative id means the project has no row yet. It is inserted, and the generated id
            // is used for everything below.
            projectId = projects.insertProject(project, true);
            // A new project opened on a server capture also gets a row that pairs the new project
            // id with that capture's id.
            if (project.environment().type() == EnvironmentType.SERVER_CAPTURE) {
                // A project opened on a room photo keeps a link to it.
                CacheContext.captureManager().captureDao().insertPrecomputedCaptures(Collections.singletonList(
                        new Pair<>(projectId, ((ServerCapture) project.environment().serverCaptures().capture().get()).id())));
            }
        } else {
            projectId = project.id();
            projects.updateProject(project);
        }
        // Ids of the inserted configurations are collected so they can be linked to the project
        // afterwards.
        final List<Long> addedIds = new ArrayList<>();
        for (final Configuration configuration : added) {
            addedIds.add(configurations.insertConfiguration(configuration));
        }
        for (final Configuration configuration : updated) {
            configurations.updateConfiguration(configuration);
        }
        final List<Long> removedIds = new ArrayList<>();
        for (final Configuration configuration : removed) {
            // A removed configuration that never got a row (negative id) is skipped, since there
            // is nothing to delete or unlink.
            if (configuration.getId() >= 0) {
                configurations.deleteConfiguration(configuration.getId());
                removedIds.add(configuration.getId());
            }
        }
        // insertProjectConfigs is called even with an empty list, while the unlink is skipped when
        // nothing was deleted. Updated configurations keep their existing links.
        projects.insertProjectConfigs(projectId, addedIds);
        if (!removedIds.isEmpty()) {
            projects.deleteProjectConfigs(projectId, removedIds);
        }
        return projectId;
    }

    /** Runs the work on the database thread and hands its result or its error to the UI. */
    private static <T> void run(final Callable<T> work, final Consumer<T> onResult,
                                final Consumer<Throwable> onError) {
        // The work runs on the database executor. Its result or exception is posted to the UI
        // scheduler, so onResult and onError run there and not on the database thread.
        CacheContext.instance().database.execute(() -> {
            try {
                final T result = work.call();
                ApplicationController.getSettings().uiScheduler()
                        .scheduleDirect(() -> accept(onResult, result, onError));
            } catch (final Exception e) {
                ApplicationController.getSettings().uiScheduler()
                        .scheduleDirect(() -> accept(onError, e, null));
            }
        });
    }

    /**
     * Calls the consumer and passes anything it throws to onError. The nested call is given a null
     * onError, so an exception thrown by onError itself is dropped instead of recursing.
     */
    private static <T> void accept(final Consumer<T> consumer, final T value,
                                   final Consumer<Throwable> onError) {
        try {
            consumer.accept(value);
        } catch (final Exception e) {
            if (onError != null) {
                accept(onError, e, null);
            }
        }
    }
}
