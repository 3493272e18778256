/*
 * Drives the projects screen from the local projects database. refreshList reads the rows on a
 * scheduler built on the database's executor and fills each project with its configurations, tags
 * and captures. It hands the list back on the main thread, where setLoading(false) refreshes the
 * fragment shown in the container. The list, delete and rename jobs are tracked in the inherited
 * subscriptions, so detach disposes them. The navigation stack (screen.items) is only created by
 * setup through initPresenter, so handleActionIn or showSearchDialog has to run before addItem,
 * removeItem or the stack-using buttons. Button clicks, the sort dialog and the search form each
 * end by reading the list again or refreshing the shown view.
 */
package com.talrerel.osmose.android.activities.cart;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import com.google.common.base.Optional;
import com.google.common.collect.Lists;
import com.talrerel.osmose.android.activities.dialogs.SortDialog;
import com.talrerel.osmose.android.activities.screenshotator.BaseCatalogFragment;
import com.talrerel.osmose.android.carrion.R;
import com.talrerel.osmose.android.interfaces.listeners.SortListener;
import com.talrerel.osmose.android.navigation.NavigationContent;
import com.talrerel.osmose.android.navigation.ProjectContentNavigation;
import com.talrerel.osmose.android.ui.screen.ProjectChooserView;
import com.talrerel.osmose.android.ui.screen.Refreshable;
import com.talrerel.osmose.android.ui.screen.ScreenContext;
import com.talrerel.osmose.android.ui.screen.ScreenFragment;
import com.talrerel.osmose.android.ui.screen.SearchFormView;
import com.talrerel.osmose.android.util.AppSettings;
import com.talrerel.osmose.android.util.ViewUtils;
import com.talrerel.osmose.core.analytics.ApplicationController;
import com.talrerel.osmose.core.app.error.ErrorReport;
import com.talrerel.osmose.core.app.toolbox.filter.SearchFilterState;
import com.talrerel.osmose.core.cache.CacheContext;
import com.talrerel.osmose.core.capture.persistence.CaptureManager;
import com.talrerel.osmose.core.configurator2.ConfiguratorLauncher;
import com.talrerel.osmose.core.data.QueryResult;
import com.talrerel.osmose.core.data.dao.local.ProjectDao;
import com.talrerel.osmose.core.model.enums.project.EnvironmentType;
import com.talrerel.osmose.core.model.objects.runtime.Configuration;
import com.talrerel.osmose.core.model.objects.runtime.ItemSorting;
import com.talrerel.osmose.core.model.objects.runtime.Project;
import com.talrerel.osmose.core.model.objects.runtime.SearchValueByType;
import com.talrerel.osmose.core.persistence.TagStore;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import io.reactivex.Completable;
import io.reactivex.Scheduler;
import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

/**
 * Projects screen controller: the projects saved in the user's database, searched by the project
 * search fields and in the order the settings keep (PROJECT_SORTING). Its stack shows the list and
 * single projects; a project opened goes to the configurator, a renamed one is saved with its
 * tags, a deleted one leaves the database. The database work runs on the database's thread.
 */
public final class ProjectController
        extends BaseController<NavigationContent, ProjectChooserView.ProjectAction, ProjectChooserView.ProjectChooserState>
        implements ProjectChooserView, ScreenContext, Refreshable, SortListener {

    /**
     * Returned by getSearchState; the project query itself reads screen.searchFiller, not this
     * object.
     */
    private final SearchFilterState searchState = new SearchFilterState();
    /**
     * The last list read, replaced whole by each finished refreshList and returned by getProjects;
     * it stays empty until the first read completes.
     */
    private List<Project> projects = new ArrayList<>();

    public ProjectController(final ScreenFragment.ScreenType type) {
        super(type);
    }

    /**
     * Each call wraps the database's executor in a new Scheduler, so work subscribed on it runs
     * through that executor instead of an Rx thread pool.
     */
    private static Scheduler databaseThread() {
        return Schedulers.from(CacheContext.instance().database::execute);
    }

    /**
     * Called from onContentChanged for each content the stack shows; the shown fragment is only
     * redrawn.
     */
    @Override
    void onStateChanged(final NavigationContent content) {
        refreshViews();
    }

    @Override
    Enum[] getButtonTypes() {
        return ProjectAction.values();
    }

    /**
     * Reached from setup while the stack is still null, after containerId has been set, so the
     * stack gets the current container; this controller fills two of its arguments.
     */
    @Override
    void initPresenter(final Bundle savedInstanceState) {
        screen.items = new ProjectContentNavigation(savedInstanceState, containerId, this, this, type);
    }

    @Override
    SearchFormView.SearchState<NavigationContent, ProjectAction> createViewState() {
        return new ProjectChooserState();
    }

    /** The list is read again from the database: nothing is kept. */
    @Override
    public void saveState(final Bundle outState) {
    }

    /**
     * After re-creation, a sort dialog the fragment manager restored under the tag used in
     * onButtonClick gets this controller as its listener again, so a pick in it reaches
     * onSortSelected.
     */
    @Override
    public void restoreState(final Bundle savedInstanceState) {
        if (isAttached()) {
            final Fragment dialog = activity.getSupportFragmentManager().findFragmentByTag("ProjectSortDialog");
            if (dialog instanceof SortDialog) {
                ((SortDialog) dialog).listener = this;
            }
        }
    }

    /**
     * With force, a new read only starts: the list returned is the one held now, and the fresh one
     * arrives later through setLoading(false).
     */
    @Override
    public Collection<Project> getProjects(final boolean force) {
        if (force) {
            refreshList();
        }
        return projects;
    }

    /**
     * Reuses the fragment manager kept by the last setup; before any setup that is null.
     */
    @Override
    public void handleAction(final BaseCatalogFragment.DisplayMode mode) {
        handleActionIn(mode, fragmentManager);
    }

    /**
     * Shows the projects screen in the fragment manager's container: the configurator's project
     * when it is saved, else the list.
     */
    @Override
    public void handleActionIn(final BaseCatalogFragment.DisplayMode mode, final FragmentManager fragmentManager) {
        // Keeps the padding and container id of the last setup: only the mode and fragment manager
        // come from the caller, and the stack is created here on first use.
        setup(padding, containerId, mode, fragmentManager);
        // The stack is emptied first, so the content shown next is its only entry.
        screen.items.clear();
        final Optional<Project> current = currentProject();
        // A negative id marks a project that was never saved: with the configurator on a project
        // of id -1 the list opens, with id 7 that project's page opens.
        screen.items.show(current.isPresent() && current.get().id() >= 0
                ? new NavigationContent(NavigationContent.ContentType.SINGLE_PROJECT, current)
                : new NavigationContent(NavigationContent.ContentType.PROJECT_LIST, Optional.<Project>absent()), true);
        refreshList();
    }

    /** The project the configurator shows, while it runs. */
    private static Optional<Project> currentProject() {
        // Absent when there is no configuration service or it has not started; the service is
        // looked up again for each check.
        return ApplicationController.getConfigurationService() != null
                && ApplicationController.getConfigurationService().isStarted()
                ? Optional.of(ApplicationController.getConfigurationService().getProjectState().current.project)
                : Optional.<Project>absent();
    }

    @Override
    public void addItem(final NavigationContent project) {
        screen.items.show(project, false);
    }

    /** The content leaves the screen: back to the one below it, else to the list. */
    @Override
    public void removeItem(final NavigationContent project) {
        // Only the content on top counts: removing one that is not current changes nothing. When
        // it is current and goBack returns false, the list is shown in its place.
        if (project.equals(screen.items.current()) && !screen.items.goBack()) {
            screen.items.show(new NavigationContent(NavigationContent.ContentType.PROJECT_LIST, Optional.<Project>absent()), true);
        }
    }

    /** The screen shows the list once it is read. */
    @Override
    public void setLoading(final boolean loading) {
        // Nothing is drawn when loading starts; only the end of a read, or its failure through
        // onError, redraws the shown fragment.
        if (!loading) {
            refreshViews();
        }
    }

    @Override
    public void selectProject(final Project project) {
        addItem(new NavigationContent(NavigationContent.ContentType.SINGLE_PROJECT, Optional.of(project)));
    }

    /** Reads the projects matching the search, in the chosen order, with their configurations and tags. */
    @Override
    public void refreshList() {
        setLoading(true);
        // Guava's Optional.of needs screen.searchFiller to be non-null; the object itself is read
        // later, on the database thread.
        final Optional<SearchValueByType<ProjectDao.SearchField>> search =
                Optional.<SearchValueByType<ProjectDao.SearchField>>of(screen.searchFiller);
        // A failure goes to onError, which also ends the loading state; on success the result
        // replaces projects on the main thread.
        subscriptions.track("PROJECT_LIST", Single.fromCallable(() -> readProjects(search))
                .subscribeOn(databaseThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(read -> {
                    projects = read;
                    setLoading(false);
                }, this::onError));
    }

    private static List<Project> readProjects(final Optional<SearchValueByType<ProjectDao.SearchField>> search) throws Exception {
        final CacheContext context = CacheContext.instance();
        // Keyed by project id in row order, so configuration links can find their project and the
        // returned list keeps the query's order; a repeated id keeps its first position with the
        // last row's values.
        final Map<Long, Project> read = new LinkedHashMap<>();
        final QueryResult rows = context.localDatabase.projectTable.queryProjects(false, Optional.<Long>absent(), search);
        try {
            while (rows.next()) {
                final Project project = new Project();
                project.setId(rows.getLong(0));
                project.setName(rows.getString(1));
                // The text is upper-cased with Locale.US so valueOf matches whatever its case and
                // the device locale; a name with no matching constant makes valueOf throw and
                // fails the whole read.
                project.environment().setType(EnvironmentType.valueOf(rows.getString(3).toUpperCase(Locale.US)));
                // A null photo column becomes an absent Optional.
                project.setPhoto(Optional.fromNullable(rows.getString(4)));
                read.put(project.id(), project);
            }
        } finally {
            // The cursor is closed even when a row fails to convert.
            rows.close();
        }
        // With no projects the link, tag and capture steps are skipped and an empty list is
        // returned.
        if (!read.isEmpty()) {
            // All links are collected first, so the link cursor is closed before any configuration
            // is loaded.
            final List<long[]> links = new ArrayList<>();
            final QueryResult linkRows = context.localDatabase.projectTable.queryProjectConfigs(read.keySet());
            try {
                while (linkRows.next()) {
                    // Column 0 is taken as the configuration id and column 1 as its project id, as
                    // the loop below uses them.
                    links.add(new long[] {linkRows.getLong(0), linkRows.getLong(1)});
                }
            } finally {
                linkRows.close();
            }
            for (final long[] link : links) {
                final Optional<Configuration> configuration = context.configurations().loadConfigurationById(link[0]);
                // A link whose configuration cannot be loaded is dropped; read.get expects the
                // link's project id to be one of the queried keys.
                if (configuration.isPresent()) {
                    read.get(link[1]).addConfiguration(configuration.get());
                }
            }
            final List<Project> list = new ArrayList<>(read.values());
            // Tags are fetched for all projects in one call, before each project's configurations
            // and captures are filled one by one.
            CacheContext.tagStore().fetchTags(list, TagStore.TagFetchMode.FILL);
            final CaptureManager captures = CacheContext.captureManager();
            for (final Project project : list) {
                context.configurations().fillConfigurations(project.allConfigurations());
                captures.loadRoomConfiguration(project);
                captures.loadServerCapture(project);
                captures.loadUserCaptures(project);
                captures.loadWhitePageCapture(project);
            }
        }
        // A new list in row order; it holds the same project objects that were filled above.
        return new ArrayList<>(read.values());
    }

    /**
     * The loading state ends even when detached, but the error is shown only while an activity is
     * attached.
     */
    private void onError(final Throwable error) {
        setLoading(false);
        if (isAttached()) {
            activity.showError(ErrorReport.of(error).report);
        }
    }

    /** The shown screen shows the controller's state again. */
    private void refreshViews() {
        // Only a fragment in the container that implements Refreshable and has a view is
        // refreshed; before setup, or with nothing shown, nothing happens.
        if (fragmentManager != null) {
            final Fragment shown = fragmentManager.findFragmentById(containerId);
            if (shown instanceof Refreshable && shown.getView() != null) {
                ((Refreshable) shown).refresh();
            }
        }
    }

    /** A panel of projects changed (BaseActivity.refreshPanels): the list is read again. */
    @Override
    public void refresh() {
        // Skipped until setup has created the stack, so a panel refresh before the screen was
        // first shown starts no read.
        if (screen.items != null) {
            refreshList();
        }
    }

    @Override
    public void hideKeyboard() {
        if (isAttached()) {
            ViewUtils.hideKeyboard(activity.getWindow().getDecorView());
        }
    }

    @Override
    public void onButtonClick(final ProjectAction button) {
        switch (button) {
            case BACK:
                screen.items.goBack();
                break;
            case DELETE:
                // Only a page with a project can be deleted: the list content carries an absent
                // project and is skipped.
                final NavigationContent current = screen.items.current();
                if (current != null && current.project.isPresent()) {
                    delete(current.project.get());
                }
                break;
            case SEARCH:
                // The base class flips SEARCH's selected state; the view is redrawn to show or
                // hide the form.
                super.onButtonClick(button);
                refreshViews();
                break;
            case SORT:
                final List<String> labels = Arrays.asList(activity.getResources().getStringArray(R.array.project_sorting_labels));
                // The preselected label is the one at the current sorting's ordinal, so the label
                // array follows the order of the ItemSorting constants: ordinal 2 preselects the
                // third label.
                final SortDialog dialog = SortDialog.newInstance(ProjectAction.SORT, getString(R.string.project_sort_title),
                        getString(R.string.project_sort_positive), Lists.newArrayList(labels),
                        labels.get(ItemSorting.projectSorting().ordinal()));
                dialog.listener = this;
                dialog.show(activity.getSupportFragmentManager(), "ProjectSortDialog");
                break;
        }
    }

    /** The sorting picked is kept in the settings, then the list is read in its order. */
    @Override
    public void onSortSelected(final String item) {
        // The sorting is stored as the picked label's index in the same array: the third label
        // stores 2, and a label not in the array stores -1.
        final int sorting = Arrays.asList(activity.getResources().getStringArray(R.array.project_sorting_labels)).indexOf(item);
        AppSettings.setIntegerParameter(activity, AppSettings.PROJECT_SORTING, sorting);
        // The setting is written before invalidateProjectSorting and refreshList run, so both see
        // the new value.
        ItemSorting.invalidateProjectSorting();
        refreshList();
    }

    @Override
    public void applySearch() {
        // Applying closes the form by unselecting SEARCH and reads the list with the search values
        // as they are now.
        hideKeyboard();
        screen.buttonStates.setSelectedState(ProjectAction.SEARCH, false);
        refreshList();
    }

    @Override
    public void resetSearch() {
        // The search values are cleared before the read, so the whole list comes back.
        screen.searchFiller.reset();
        refreshList();
    }

    @Override
    public void closeSearch() {
        // Closing keeps the search values and the list already read; only the button and the view
        // change.
        screen.buttonStates.setSelectedState(ProjectAction.SEARCH, false);
        refreshViews();
    }

    private void delete(final Project project) {
        // The row is deleted on the database thread, and onProjectDeleted runs only after that
        // succeeds, so a failed delete leaves the list and stack as they were.
        subscriptions.track("PROJECT_DELETE", Completable.fromAction(() -> CacheContext.instance().localDatabase.projectTable.deleteProject(project.id()))
                .subscribeOn(databaseThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(() -> onProjectDeleted(project), this::onError));
    }

    @Override
    public void onProjectDeleted(final Project project) {
        // Removes the project from the held list by equals, leaves its page if it is on top, then
        // reads the list again.
        projects.remove(project);
        removeItem(new NavigationContent(NavigationContent.ContentType.SINGLE_PROJECT, Optional.of(project)));
        refreshList();
    }

    /** The project is loaded in the configurator, in place of the one it shows. */
    @Override
    public void onProjectOpened(final Project project) {
        ConfiguratorLauncher.loadProject(subscriptions, this::onError, project);
    }

    /**
     * The project's new name and tags: the configurator's project takes them, a saved project is
     * saved with them.
     */
    @Override
    public void onProjectRenamed(final Project project) {
        final Optional<Project> current = currentProject();
        // The configurator's own project object is updated in place when it equals the renamed
        // one, so the running configuration carries the new name and tags.
        if (current.isPresent() && current.get().equals(project)) {
            current.get().setName(project.name());
            current.get().tags().clear();
            current.get().tags().addAll(project.tags());
        }
        // Only a saved project (id zero or more) is written; an unsaved one, such as id -1,
        // changes only the configurator's copy and the shown view.
        if (project.id() >= 0) {
            // The held entry is replaced by the renamed object so the view shows the new name
            // before the fresh read completes.
            final int index = projects.indexOf(project);
            if (index >= 0) {
                projects.set(index, project);
            }
            subscriptions.track("PROJECT_RENAME", Completable.fromAction(() -> CacheContext.instance().localDatabase.projectTable.updateProject(project))
                    .subscribeOn(databaseThread())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(() -> { }, this::onError));
            // saveTags is called directly, not on the database scheduler, so it is not ordered
            // against the row update above.
            CacheContext.tagStore().saveTags(project);
            refreshList();
        }
        // Runs for saved and unsaved projects alike, so the shown page picks up the new name right
        // away.
        refreshViews();
    }

    @Override
    public SearchFilterState getSearchState() {
        return searchState;
    }

    /**
     * The whole view state is returned, its stack and search values with its button states.
     */
    @Override
    public ProjectChooserState getButtons() {
        return screen;
    }
}
