/*
 * Shows one project's name, its customer and the furniture of its basic configurations, and hands
 * its buttons' actions to the ProjectChooserView controller. The project is read through
 * project(), which prefers the controller's listed copy over the one stored in the arguments, so
 * refresh shows the controller's version whenever its list holds one. onCreateView sets controller
 * and view before calling refresh, which needs both.
 */
package com.talrerel.osmose.android.activities.screenshotator.project;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.common.base.Optional;
import com.talrerel.osmose.android.activities.dialogs.ProjectNameDialog;
import com.talrerel.osmose.android.activities.screenshotator.BaseCatalogFragment;
import com.talrerel.osmose.android.carrion.R;
import com.talrerel.osmose.android.navigation.NavigationContent;
import com.talrerel.osmose.android.ui.screen.ProjectChooserView;
import com.talrerel.osmose.android.ui.screen.Refreshable;
import com.talrerel.osmose.android.ui.screen.ScreenFragment;
import com.talrerel.osmose.core.model.objects.runtime.Configuration;
import com.talrerel.osmose.core.model.objects.runtime.LocalTag;
import com.talrerel.osmose.core.model.objects.runtime.Project;

/**
 * One project: its name, customer and furniture. The user names it (ProjectNameDialog), opens it
 * in the configurator, deletes it or goes to the list of projects.
 */
public final class SingleProjectFragment extends BaseCatalogFragment implements Refreshable {

    private static final String PROJECT_KEY = "SINGLE_PROJECT_PROJECT_KEY";

    private ProjectChooserView controller;
    private View view;

    /**
     * Stores the display mode (DRAWER for a drawer screen type, else NORMAL) and the serialized
     * project in the arguments.
     */
    public static SingleProjectFragment create(final ScreenFragment.ScreenType type, final Project project) {
        final SingleProjectFragment fragment = new SingleProjectFragment();
        final Bundle bundle = new Bundle();
        putArguments(bundle, type.isInDrawer() ? DisplayMode.DRAWER : DisplayMode.NORMAL, type);
        bundle.putSerializable(PROJECT_KEY, project);
        fragment.setArguments(bundle);
        return fragment;
    }

    /** The project as last read (with its tags) when the list holds it, else the one given. */
    private Project project() {
        // The argument copy is compared with equals against each listed project, and the first
        // match is returned.
        final Project given = (Project) getArguments().getSerializable(PROJECT_KEY);
        for (final Project project : controller.getProjects(false)) {
            if (project.equals(given)) {
                return project;
            }
        }
        return given;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        controller = (ProjectChooserView) host.getController(screenType);
        view = inflater.inflate(R.layout.fragment_single_project, container, false);
        view.findViewById(R.id.single_project_rename).setOnClickListener(clicked -> {
            // The dialog starts from the current project; once it finishes, the built project goes
            // to the controller as the renamed one.
            final ProjectNameDialog dialog = ProjectNameDialog.newInstance(getContext(), project());
            dialog.listener = builder -> controller.onProjectRenamed(builder.build());
            dialog.show(getActivity().getSupportFragmentManager(), "ProjectNameDialog");
        });
        view.findViewById(R.id.single_project_open).setOnClickListener(clicked -> controller.onProjectOpened(project()));
        // Deleting goes through the controller's DELETE action, without passing the project from
        // here.
        view.findViewById(R.id.single_project_delete).setOnClickListener(clicked -> controller.onButtonClick(ProjectChooserView.ProjectAction.DELETE));
        // Asks the controller to show the project list, with no project attached.
        view.findViewById(R.id.single_project_list).setOnClickListener(clicked -> controller.addItem(
                new NavigationContent(NavigationContent.ContentType.PROJECT_LIST, Optional.<Project>absent())));
        // Filled before the view is returned, so the screen never shows empty fields.
        refresh();
        return view;
    }

    @Override
    public void refresh() {
        final Project project = project();
        // The customer stays blank when the project has no CUSTOMER_NAME tag.
        final Optional<LocalTag> customer = project.firstTagOfCategory(LocalTag.ProjectTagCategory.CUSTOMER_NAME);
        ((TextView) view.findViewById(R.id.single_project_name)).setText(project.name());
        ((TextView) view.findViewById(R.id.single_project_customer)).setText(customer.isPresent() ? customer.get().name() : "");
        final StringBuilder furniture = new StringBuilder();
        for (final Configuration configuration : project.basicConfigurations()) {
            // Each furniture name ends with a newline and trim drops the last one, so names A and
            // B show as A, a newline, then B; with no configuration the text is empty.
            furniture.append(configuration.furniture().name()).append('\n');
        }
        ((TextView) view.findViewById(R.id.single_project_furniture)).setText(furniture.toString().trim());
    }
}
