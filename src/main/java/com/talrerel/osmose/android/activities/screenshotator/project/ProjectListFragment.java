/*
 * Lists the projects the controller returns as tappable rows with their name and customer, and
 * hosts the project search form. onCreateView gets the ProjectChooserView controller from the
 * host, wires the back, search and sort buttons to it and fills the form from the controller's
 * search filler. onViewCreated then calls refresh, which needs those views to exist already. Each
 * refresh rebuilds every row from scratch and opens or closes the form to match whether the search
 * button is selected. The form's callbacks copy the fields into that same filler before asking the
 * controller to apply, reset or close the search, so the filler is the state the form and the
 * controller share.
 */
package com.talrerel.osmose.android.activities.screenshotator.project;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.google.common.collect.Lists;
import com.talrerel.osmose.android.activities.screenshotator.BaseCatalogFragment;
import com.talrerel.osmose.android.bridge.AnalyticsFacade;
import com.talrerel.osmose.android.carrion.R;
import com.talrerel.osmose.android.navigation.NavigationContent;
import com.talrerel.osmose.android.ui.screen.ProjectChooserView;
import com.talrerel.osmose.android.ui.screen.Refreshable;
import com.talrerel.osmose.android.ui.screen.ScreenFragment;
import com.talrerel.osmose.android.ui.screen.SearchFormView;
import com.talrerel.osmose.android.util.ViewUtils;
import com.talrerel.osmose.core.data.dao.local.ProjectDao;
import com.talrerel.osmose.core.model.objects.runtime.LocalTag;
import com.talrerel.osmose.core.model.objects.runtime.Project;

import java.util.List;

/**
 * The saved projects (or those the search found): one row each with its name and customer, a tap
 * shows the project. Its buttons go back, search by the project fields and sort.
 */
public final class ProjectListFragment extends BaseCatalogFragment implements Refreshable {

    /**
     * Argument key under which create stores the navigation content.
     */
    private static final String CONTENT_KEY = "PROJECT_LIST_CONTENT_KEY";

    /**
     * Set in onCreateView from the host; every button and row hands its action to it.
     */
    private ProjectChooserView controller;
    private SearchPanel searchPanel;
    private ViewGroup items;
    private TextView empty;

    /**
     * Builds the fragment with its arguments: a drawer screen type gets DisplayMode.DRAWER, any
     * other gets NORMAL, and the content is stored serialized under CONTENT_KEY.
     */
    public static ProjectListFragment create(final ScreenFragment.ScreenType type, final NavigationContent content) {
        final ProjectListFragment fragment = new ProjectListFragment();
        final Bundle bundle = new Bundle();
        putArguments(bundle, type.isInDrawer() ? DisplayMode.DRAWER : DisplayMode.NORMAL, type);
        bundle.putSerializable(CONTENT_KEY, content);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // The host's controller for this screen type is cast to ProjectChooserView, so the screen
        // type must map to one.
        controller = (ProjectChooserView) host.getController(screenType);
        final View view = inflater.inflate(R.layout.fragment_project_list, container, false);
        items = (ViewGroup) view.findViewById(R.id.project_list_items);
        empty = (TextView) view.findViewById(R.id.project_list_empty);
        view.findViewById(R.id.project_list_back).setOnClickListener(clicked -> controller.onButtonClick(ProjectChooserView.ProjectAction.BACK));
        view.findViewById(R.id.project_list_search).setOnClickListener(clicked -> controller.onButtonClick(ProjectChooserView.ProjectAction.SEARCH));
        view.findViewById(R.id.project_list_sort).setOnClickListener(clicked -> controller.onButtonClick(ProjectChooserView.ProjectAction.SORT));
        // The panel is built after the views are found and filled right away, so the form opens
        // with the terms already held in the controller's filler.
        searchPanel = new SearchPanel(view);
        searchPanel.fillSearch(controller.getButtons().searchFiller);
        return view;
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Runs after onCreateView, so searchPanel, items and empty are all set when refresh reads
        // them.
        refresh();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Sent on each resume, not only on creation, so returning to the screen counts as a new
        // view.
        AnalyticsFacade.sendScreenView(AnalyticsFacade.AnalyticsScreen.PROJECTS);
    }

    /** Shows the controller's projects, and its search form while the search is selected. */
    @Override
    public void refresh() {
        searchPanel.setExpanded(controller.getButtons().buttonStates.isSelected(ProjectChooserView.ProjectAction.SEARCH),
                ViewUtils.AnimationCallback.ANIMATE);
        // All rows are dropped and rebuilt on each call, so a project gone from the controller's
        // list disappears here too.
        items.removeAllViews();
        final LayoutInflater inflater = LayoutInflater.from(getContext());
        for (final Project project : controller.getProjects(false)) {
            // Inflated with items as parent but not attached, so the row gets its layout params
            // and is added once by addView; its customer column shows the first CUSTOMER_NAME
            // tag's name, or stays blank when the project has none.
            final View row = inflater.inflate(R.layout.item_project, items, false);
            ((TextView) row.findViewById(R.id.item_project_name)).setText(project.name());
            ((TextView) row.findViewById(R.id.item_project_customer)).setText(
                    project.firstTagOfCategory(LocalTag.ProjectTagCategory.CUSTOMER_NAME).isPresent()
                            ? project.firstTagOfCategory(LocalTag.ProjectTagCategory.CUSTOMER_NAME).get().name() : "");
            // Each listener captures its own project, so a tap hands the tapped row's project to
            // the controller.
            row.setOnClickListener(clicked -> controller.selectProject(project));
            items.addView(row);
        }
        // The empty text shows only when the loop added no row, for example when the search
        // matches nothing.
        empty.setVisibility(items.getChildCount() == 0 ? View.VISIBLE : View.GONE);
    }

    /** The project search form: the name and the customer. */
    private final class SearchPanel extends SearchFormView.SearchFormPanel<ProjectDao.SearchField> {

        /**
         * Of the three callbacks, the first copies every SearchField from the form into the
         * controller's filler and applies the search, the second resets the search and refills the
         * form from the filler, and the third closes the search. They read the fragment's
         * searchPanel field, which is set only once this constructor returns.
         */
        private SearchPanel(final View view) {
            super(view, false, () -> {
                controller.getButtons().searchFiller.fillFromForm(searchPanel, ProjectDao.SearchField.values());
                controller.applySearch();
            }, () -> {
                controller.resetSearch();
                searchPanel.fillSearch(controller.getButtons().searchFiller);
            }, () -> controller.closeSearch());
        }

        @Override
        protected int getColumnSpan(final ProjectDao.SearchField item, final boolean isHome) {
            // Every field spans one column.
            return 1;
        }

        @Override
        protected String getLabel(final Context context, final ProjectDao.SearchField item) {
            // NAME gets the name label; any other field gets the customer label.
            return context.getString(item == ProjectDao.SearchField.NAME ? R.string.project_form_name : R.string.project_form_customer);
        }

        @Override
        protected List<List<ProjectDao.SearchField>> getItems() {
            final List<List<ProjectDao.SearchField>> groups = Lists.newArrayList();
            // A single group holding both fields, name first, so the form lays them out together.
            groups.add(Lists.newArrayList(ProjectDao.SearchField.NAME, ProjectDao.SearchField.CUSTOMER));
            return groups;
        }

        @Override
        protected void bindField(final EditText editText, final ProjectDao.SearchField item,
                                 final SearchFormView.SearchFieldFiller<ProjectDao.SearchField> searchFiller) {
            // A field with no stored term is set to empty, so it does not keep text from an
            // earlier bind.
            editText.setText(searchFiller.stringFields().containsKey(item) ? searchFiller.stringFields().get(item) : "");
        }

        @Override
        protected ProjectDao.SearchField[] getValues() {
            return ProjectDao.SearchField.values();
        }

        @Override
        protected boolean isNumeric(final ProjectDao.SearchField item) {
            return false;
        }

        @Override
        protected boolean isString(final ProjectDao.SearchField item) {
            // Every field is text, so the form never treats one as a number.
            return true;
        }
    }
}
