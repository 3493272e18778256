/*
 * Declares the project chooser screen: a search form over NavigationContent items with BACK,
 * DELETE, SEARCH and SORT buttons that also listens for project changes. It fetches projects, with
 * force passed through, adds and removes list items, selects a project, refreshes the list,
 * toggles loading, hides the keyboard and opens actions for a DisplayMode, optionally in a given
 * FragmentManager.
 */
package com.talrerel.osmose.android.ui.screen;

import com.talrerel.osmose.android.activities.screenshotator.BaseCatalogFragment;
import com.talrerel.osmose.android.navigation.NavigationContent;
import com.talrerel.osmose.android.callbacks.ProjectListener;
import com.talrerel.osmose.core.app.toolbox.filter.SearchFilterState;
import com.talrerel.osmose.core.data.dao.local.ProjectDao;
import com.talrerel.osmose.core.model.objects.runtime.Project;

import java.util.Collection;

public interface ProjectChooserView
        extends SearchFormView<NavigationContent, ProjectChooserView.ProjectAction>, ProjectListener {
    Collection<Project> getProjects(boolean force);

    void handleAction(BaseCatalogFragment.DisplayMode mode);

    void handleActionIn(BaseCatalogFragment.DisplayMode mode, android.support.v4.app.FragmentManager fragmentManager);

    void addItem(NavigationContent project);

    void removeItem(NavigationContent project);

    void setLoading(boolean loading);

    void selectProject(Project project);

    void refreshList();

    void hideKeyboard();

    enum ProjectAction {
        BACK,
        DELETE,
        SEARCH,
        SORT
    }

    /**
     * Project search state. It adds a filler for the project search fields on top of the paging and
     * button state.
     */
    final class ProjectChooserState extends SearchState<NavigationContent, ProjectAction> {
        /**
         * The field is final, so one filler instance serves every search made with this state
         * object.
         */
        public final SearchFieldFiller<ProjectDao.SearchField> searchFiller = new SearchFieldFiller<>();
    }

    SearchFilterState getSearchState();

    /**
     * Returns the whole state object, which holds the button states and the search filler
     * together.
     */
    ProjectChooserState getButtons();
}
