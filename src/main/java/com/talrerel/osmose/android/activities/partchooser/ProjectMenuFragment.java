/*
 * Inflates the project panel, fills in the current project's name and total price, then embeds the
 * projects screen of the activity's PROJECTS_IN_ACTIVITY controller inside it. The projects screen
 * is added in onViewCreated because its container is part of the view that onCreateView returns.
 */
package com.talrerel.osmose.android.activities.partchooser;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.talrerel.osmose.android.activities.screenshotator.BaseCatalogFragment;
import com.talrerel.osmose.android.carrion.R;
import com.talrerel.osmose.android.ui.screen.ProjectChooserView;
import com.talrerel.osmose.android.ui.screen.ScreenFragment;
import com.talrerel.osmose.core.analytics.ApplicationController;

/**
 * The project edition panel: the project's name and price, the projects screen
 * (PROJECTS_IN_ACTIVITY: this project, the saved projects), closed by its button.
 */
public final class ProjectMenuFragment extends BaseCatalogFragment {

    public static ProjectMenuFragment newInstance() {
        return new ProjectMenuFragment();
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_project_menu, container, false);
        // Reads the project from the configuration service's current state each time the view is
        // created, so the name and price are those at that moment.
        final com.talrerel.osmose.core.model.objects.runtime.Project project =
                ApplicationController.getConfigurationService().getProjectState().current.project;
        ((TextView) view.findViewById(R.id.fragment_project_menu_name)).setText(project.name());
        ((TextView) view.findViewById(R.id.fragment_project_menu_price)).setText(project.getTotalPriceAsStringWithMoneySymbol());
        // The close button shares one forwarder instance rather than holding a listener of its
        // own.
        view.findViewById(R.id.fragment_project_menu_close).setOnClickListener(SingletonClickForwarderC.getInstance());
        return view;
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // newInstance sets no arguments, so displayMode keeps its default NORMAL. The host is set
        // in onAttach, which comes before view creation. The cast fails if that controller is not
        // a ProjectChooserView.
        final ProjectChooserView projects = (ProjectChooserView) host.getController(ScreenFragment.ScreenType.PROJECTS_IN_ACTIVITY);
        // Uses the child fragment manager, so the projects screen lives and dies with this panel.
        projects.showSearchDialog(0, R.id.fragment_project_menu_container, displayMode, getChildFragmentManager());
        projects.handleAction(displayMode);
    }
}
