/*
 * Robolectric tests that drive the configurator's project menu and projects screen through the
 * helpers inherited from OpenedConfigurator: naming a project with its customer, then listing,
 * sorting, searching, deleting, opening and reopening saved projects. Checks read the saved
 * projects through the list that ProjectChooserView last loaded. Because that list refreshes after
 * the action, most checks wait with await rather than assert at once. twoNamedProjects is the
 * shared setup: the sofa's project, then a second one opened from the sofa, each named in the
 * menu, ending on the list of saved projects.
 */
package com.talrerel.osmose.android.activities.screenshotator.project;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.TextView;

import com.badlogic.gdx.math.Vector3;
import com.google.common.base.Optional;
import com.talrerel.osmose.android.activities.cart.OpenedConfigurator;
import com.talrerel.osmose.android.activities.dialogs.ProjectNameDialog;
import com.talrerel.osmose.android.activities.dialogs.SortDialog;
import com.talrerel.osmose.android.activities.partchooser.VisualizationControls;
import com.talrerel.osmose.android.carrion.R;
import com.talrerel.osmose.android.ui.screen.ProjectChooserView;
import com.talrerel.osmose.android.ui.screen.ScreenFragment;
import com.talrerel.osmose.android.util.views.layouts.TalrerelButtonLayout;
import com.talrerel.osmose.core.analytics.ApplicationController;
import com.talrerel.osmose.core.app.config.ConfigLoadOptions;
import com.talrerel.osmose.core.app.toolbox.ProjectPresenter;
import com.talrerel.osmose.core.app.toolbox.Toolbox;
import com.talrerel.osmose.core.configurator.ConfiguratorModel;
import com.talrerel.osmose.core.configurator2.ConfiguratorHelper;
import com.talrerel.osmose.core.configurator2.ConfiguratorLauncher;
import com.talrerel.osmose.core.configurator2.SubscriptionRegistry;
import com.talrerel.osmose.core.model.application.Model;
import com.talrerel.osmose.core.model.enums.project.ProjectSorting;
import com.talrerel.osmose.core.model.objects.runtime.Configuration;
import com.talrerel.osmose.core.model.objects.runtime.LocalTag;
import com.talrerel.osmose.core.model.objects.runtime.Project;
import com.talrerel.osmose.visualization.gdxengine.furniture.Furniture2;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The projects screen of the configurator's project menu, on projects of the synced sofa. */
@RunWith(RobolectricTestRunner.class)
public class ProjectScreensTest extends OpenedConfigurator {

    @After
    public void menuClosed() {
        // Runs after every test, even a failing one, so a menu a test left open is not carried
        // into the next test.
        closeMenu();
    }

    private ProjectChooserView projects() {
        // The cast fails with a ClassCastException if the controller registered for
        // PROJECTS_IN_ACTIVITY is of another type.
        return (ProjectChooserView) activity.getController(ScreenFragment.ScreenType.PROJECTS_IN_ACTIVITY);
    }

    /** The saved project of the id, as the projects screen last read it. */
    private Optional<Project> saved(final long id) {
        // A linear scan of the screen's current list. Absent means the id is not in the list yet
        // or any more, which is why callers wrap this in await.
        for (final Project project : projects().getProjects(false)) {
            if (project.id() == id) {
                return Optional.of(project);
            }
        }
        return Optional.absent();
    }

    private static String customer(final Project project) {
        // Only the first CUSTOMER_NAME tag is read, and get() throws if the project has no such
        // tag.
        return project.firstTagOfCategory(LocalTag.ProjectTagCategory.CUSTOMER_NAME).get().name();
    }

    /**
     * The sofa's project and a second one (the sofa opened again), each named in the menu; the
     * menu then shows the list of the saved projects.
     */
    private long[] twoNamedProjects(final String first, final String second) throws Exception {
        final ProjectPresenter presenter = openSofa();
        // An id below zero means the project has no saved id yet. The lookups by id below need the
        // saved one.
        await(() -> presenter.getProjectState().current.project.id() >= 0);
        final long firstId = presenter.getProjectState().current.project.id();
        openMenu();
        name(first, "Martin");
        // openSofaAgain makes a second project current and returns its id; the first project's id
        // was read before so both can be returned.
        final long secondId = openSofaAgain(presenter, firstId);
        closeMenu();
        openMenu();
        name(second, "Dupont");
        // Shows the list of saved projects. The wait holds until both names appear as rows.
        activity.findViewById(R.id.single_project_list).performClick();
        await(() -> rows().contains(first) && rows().contains(second));
        return new long[] {firstId, secondId};
    }

    /** The menu's project is named with a customer, saved so, then renamed. */
    @Test
    public void aProjectIsNamedWithItsCustomerThenRenamed() throws Exception {
        final ProjectPresenter presenter = openSofa();
        await(() -> presenter.getProjectState().current.project.id() >= 0);
        final long id = presenter.getProjectState().current.project.id();
        openMenu();
        name("Living room", "Martin");
        // The in-memory project is renamed at once; the saved copy in the list catches up later,
        // hence the await below.
        assertEquals("Living room", presenter.getProjectState().current.project.name());
        await(() -> saved(id).isPresent() && "Living room".equals(saved(id).get().name()));
        assertEquals("Martin", customer(saved(id).get()));
        assertEquals("Living room", text(R.id.single_project_name));
        assertEquals("Martin", text(R.id.single_project_customer));

        // Renaming reuses the same project id, so the saved row changes in place instead of a new
        // project appearing.
        name("Lounge", "Dupont");
        await(() -> "Lounge".equals(saved(id).get().name()) && "Dupont".equals(customer(saved(id).get())));
        assertEquals("Lounge", text(R.id.single_project_name));
    }

    /** Two saved projects are listed, sorted by name either way (kept in the settings), searched by customer, one deleted. */
    @Test
    public void projectsAreListedSortedSearchedAndDeleted() throws Exception {
        // The names make the sort visible: ascending order puts "Alta room" first, while
        // NAME_INVERSED must put "Bergen room" before it.
        final long[] ids = twoNamedProjects("Bergen room", "Alta room");

        activity.findViewById(R.id.project_list_sort).performClick();
        // Runs the pending main-looper work so the sort dialog fragment exists before it is looked
        // up by its tag.
        shadowOf(Looper.getMainLooper()).idle();
        final AlertDialog sort = (AlertDialog) ((SortDialog) activity.getSupportFragmentManager()
            .findFragmentByTag("ProjectSortDialog")).getDialog();
        // Clicks by ordinal, so this relies on the dialog listing the sortings in the enum's
        // declaration order.
        shadowOf(sort.getListView()).performItemClick(ProjectSorting.NAME_INVERSED.ordinal());
        sort.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(() -> rows().indexOf("Bergen room") >= 0 && rows().indexOf("Bergen room") < rows().indexOf("Alta room"));
        // The chosen sorting is also stored in the Model, not only applied to the list.
        assertEquals(ProjectSorting.NAME_INVERSED, Model.instance().projectSorting());

        activity.findViewById(R.id.project_list_search).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The second field of the search grid filters on the customer here: "Martin" matches only
        // "Bergen room", named with that customer.
        final List<EditText> fields = inputs(activity.findViewById(R.id.string_search_grid), EditText.class, new ArrayList<>());
        fields.get(1).setText("Martin");
        activity.findViewById(R.id.string_search_apply).performClick();
        await(() -> rows().contains("Bergen room") && !rows().contains("Alta room"));
        activity.findViewById(R.id.project_list_search).performClick();
        // Reset, from the search opened again, clears the filter so both projects are listed
        // again.
        activity.findViewById(R.id.string_search_reset).performClick();
        await(() -> rows().contains("Bergen room") && rows().contains("Alta room"));

        // Deleting "Alta room" (the second project) must leave the first project saved; both ids
        // are checked below.
        row("Alta room").performClick();
        await(() -> activity.findViewById(R.id.single_project_delete) != null);
        activity.findViewById(R.id.single_project_delete).performClick();
        await(() -> rows().contains("Bergen room") && !rows().contains("Alta room"));
        assertFalse(saved(ids[1]).isPresent());
        assertTrue(saved(ids[0]).isPresent());
    }

    /** A project picked in the list opens in the configurator with its furniture, theme and shades. */
    @Test
    public void aListedProjectOpensInTheConfiguratorWithItsParts() throws Exception {
        final long[] ids = twoNamedProjects("Kitchen", "Office");
        // twoNamedProjects keeps its presenter local, so the running one is fetched from the
        // application controller.
        final ProjectPresenter presenter = (ProjectPresenter) ApplicationController.getConfigurationService();
        // The first project's saved configuration, read before it is opened, so its shades can be
        // compared with the opened copy.
        final Configuration saved = saved(ids[0]).get().basicConfigurations().get(0);

        row("Kitchen").performClick();
        await(() -> activity.findViewById(R.id.single_project_name) != null && "Kitchen".equals(text(R.id.single_project_name)));
        activity.findViewById(R.id.single_project_open).performClick();
        // Waits on both the current id and the loader state, so the configuration read below
        // belongs to the fully displayed project, not the one shown before.
        await(() -> presenter.getProjectState().current.project.id() == ids[0]
            && presenter.loader.state == ConfiguratorModel.ModelState.DISPLAYED);
        final Configuration opened = presenter.getProjectState().current.project.basicConfigurations().get(0);
        assertEquals("Kitchen", presenter.getProjectState().current.project.name());
        assertEquals(100L, opened.furniture().id());
        assertEquals("Fabric", opened.themeInstance().theme().get().name());
        assertEquals(saved.shades().keySet(), opened.shades().keySet());
        assertEquals(1, opened.shades().size());
    }

    /** Where the engine shows each furniture of the project, in the project's order. */
    private static List<Vector3> positions(final ProjectPresenter presenter) {
        final List<Vector3> positions = new ArrayList<>();
        for (final Configuration configuration : presenter.getProjectState().current.project.basicConfigurations()) {
            // The lookup runs through onEngine, and cpy() takes a copy of the engine's vector so
            // later moves cannot change the recorded position.
            positions.add(onEngine(() -> engine().scene.findItemById(configuration.instanceId()).getPosition().cpy()));
        }
        return positions;
    }

    /**
     * Two furniture added with "+" (placed by the engine beside the sofa) and one of them dragged: the project, named,
     * left for another and opened again from the list, twice, shows each where it stood and keeps its three
     * configurations; the project left for keeps its one.
     */
    @Test
    public void aReopenedProjectsFurnitureStandsWhereItStood() throws Exception {
        final ProjectPresenter presenter = openSofa();
        await(() -> presenter.getProjectState().current.project.id() >= 0);
        final long id = presenter.getProjectState().current.project.id();
        control(VisualizationControls.ControlButton.ADD_FURNITURE).performClick();
        add(presenter, "Sofas", "Sofa Bergen");
        // Back from the datasheet to its category.
        activity.onBackPressed();
        // Index 0 is the sofa, 1 is Sofa Bergen and 2 is Sofa Oslo, the order the configurations
        // are used in below.
        add(presenter, "Sofa Oslo");
        // "+" closes the panel; Sofa Bergen, placed in front of the sofa, is selected and dragged.
        control(VisualizationControls.ControlButton.ADD_FURNITURE).performClick();
        // Lets one second of main-looper time pass after the panel is closed, before the engine's
        // item is looked up.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        final Furniture2 bergen = onEngine(() -> engine().scene.findItemById(
            presenter.getProjectState().current.project.basicConfigurations().get(1).instanceId()));
        final Vector3 placed = onEngine(() -> bergen.getPosition().cpy());
        final float[] at = onScreen(bergen, -800);
        tap(at[0], at[1]);
        // Dragging must wait until Bergen is among the selection handles and the touch controller
        // is active.
        await(() -> onEngine(() -> engine().scene.selection.handles.contains(bergen, true) && engine().touchController.active));
        drag(at[0], at[1], at[0] - 40, at[1] - 40);
        // Confirms the drag moved Bergen more than the 1-unit tolerance away from where the engine
        // placed it.
        await(() -> !onEngine(() -> bergen.getPosition().epsilonEquals(placed, 1f)));
        final List<Vector3> stood = positions(presenter);
        // Sofa Oslo must have a position of its own away from the origin, so a reopen that lost
        // its placement would fail the comparison.
        assertFalse(stood.get(2).epsilonEquals(Vector3.Zero, 1f));
        openMenu();
        name("Arranged", "Martin");
        // Reopened twice, so a position that drifted on the first reopen would also show up on the
        // second.
        for (int reopen = 0; reopen < 2; reopen++) {
            // reopen returns the id of the project that was current before, checked below to keep
            // only its one configuration.
            final long left = reopen(presenter, "Arranged", id);
            final List<Vector3> opened = positions(presenter);
            for (int i = 0; i < stood.size(); i++) {
                assertTrue(opened + ", stood at " + stood, opened.get(i).epsilonEquals(stood.get(i), 1f));
            }
            // The three configurations are the sofa and the two added furniture; none are
            // duplicated when the project is reopened.
            assertEquals(3, saved(id).get().basicConfigurations().size());
            assertEquals(1, saved(left).get().basicConfigurations().size());
        }
    }
}
