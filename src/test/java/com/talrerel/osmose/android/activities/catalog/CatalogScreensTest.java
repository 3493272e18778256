/*
 * Drives CatalogActivity over the catalog that ScreensFixture.fillCatalog fills before each test.
 * Each test builds the activity with open, which passes a NavigationState as an extra and keeps
 * the activity's catalog controller. The tests then read the navigation stack's top through
 * current, or wait for a grid through grid. They cover the category grid and the furniture grid:
 * opening an item, going back, and bookmarking a multiple selection. They also cover search from
 * the UI and from the controller's search filler, the catalog list with the parametric dimension
 * step, and the background fragment's swaps. The fields are per-test state: catalog is set in
 * setUp, activity and controller in open, so open must run before any helper that reads them.
 */
package com.talrerel.osmose.android.activities.catalog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.common.base.Optional;
import com.talrerel.osmose.android.activities.CatalogActivity;
import com.talrerel.osmose.android.activities.ScreensFixture;
import com.talrerel.osmose.android.adapter.CategoryAdapter;
import com.talrerel.osmose.android.adapter.FurnitureAdapter;
import com.talrerel.osmose.android.carrion.R;
import com.talrerel.osmose.android.navigation.FragmentStack;
import com.talrerel.osmose.android.navigation.NavigationState;
import com.talrerel.osmose.android.ui.screen.ScreenFragment;
import com.talrerel.osmose.android.ui.screens.catalog.ICatalogController;
import com.talrerel.osmose.android.ui.screens.catalog.ParametricController;
import com.talrerel.osmose.android.util.Bookmarks;
import com.talrerel.osmose.core.cache.CacheContext;
import com.talrerel.osmose.core.cache.FurnitureLoader;
import com.talrerel.osmose.core.model.objects.server.Catalog;
import com.talrerel.osmose.core.model.objects.server.Category;
import com.talrerel.osmose.core.services.CatalogServices;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.math.BigDecimal;
import java.util.List;

/** The category and furniture grids on the synced catalog, in CatalogActivity with its catalog controller. */
@RunWith(RobolectricTestRunner.class)
public class CatalogScreensTest {

    private CatalogActivity activity;
    private ICatalogController controller;
    private Catalog catalog;

    @Before
    public void setUp() {
        ScreensFixture.fillCatalog();
        // Catalog id 1 is read from the cache that fillCatalog just filled, and every state built
        // by state belongs to it.
        catalog = CacheContext.catalogs().getCatalogById(1);
    }

    /**
     * setup() takes the built activity through its lifecycle up to resumed and visible. The
     * controller is then fetched by the CATALOG_IN_ACTIVITY screen type; the cast throws
     * ClassCastException if another kind is registered.
     */
    private void open(final NavigationState state) {
        activity = Robolectric.buildActivity(CatalogActivity.class, new Intent(RuntimeEnvironment.getApplication(),
                CatalogActivity.class).putExtra("NAVIGATION_STATE", state)).setup().get();
        controller = (ICatalogController) activity.getController(ScreenFragment.ScreenType.CATALOG_IN_ACTIVITY);
    }

    private NavigationState current() {
        // Read fresh on each call, so it follows every push and pop of the controller's
        // navigation.
        return controller.getViewState().navigation.current();
    }

    /**
     * Guava's Optional.of throws NullPointerException when no category has that id, so the id must
     * exist in the filled catalog.
     */
    private NavigationState state(final long categoryId, final NavigationState.DisplayMode mode) {
        final Category category = CatalogServices.categoriesTable().getCategory(categoryId);
        return new NavigationState(catalog, CatalogServices.instance.findCompany(catalog), Optional.of(category), mode);
    }

    private RecyclerView grid(final int recyclerId, final int count) {
        // The loop waits until the recycler exists and its adapter has at least count items, not
        // exactly count; callers check exact sizes themselves.
        ScreensFixture.idleUntil(() -> activity.findViewById(recyclerId) != null
                && ((RecyclerView) activity.findViewById(recyclerId)).getAdapter().getItemCount() >= count);
        final RecyclerView recycler = activity.findViewById(recyclerId);
        // measure(0, 0) measures with an UNSPECIFIED spec. The fixed 1080 by 1920 layout then
        // creates the child views that findViewByPosition returns, which would otherwise be null.
        recycler.measure(0, 0);
        recycler.layout(0, 0, 1080, 1920);
        return recycler;
    }

    @Test
    public void theCategoryGridListsTheChildren() {
        // Category 1 with its direct children is expected to show two categories, the first named
        // "Sofas".
        open(state(1, NavigationState.DisplayMode.DIRECT_CHILDREN));
        final RecyclerView grid = grid(R.id.recycler, 2);
        final List<CategoryAdapter.Entry> entries = ((CategoryAdapter) grid.getAdapter()).getFilteredItems(false);
        assertEquals(2, entries.size());
        final View first = grid.getLayoutManager().findViewByPosition(0);
        assertEquals("Sofas", ((TextView) first.findViewById(R.id.item_category_name)).getText().toString());
    }

    @Test
    public void theFurnitureGridOpensAFurnitureKeepsItsScrollPositionAndBookmarksASelection() {
        open(state(2, NavigationState.DisplayMode.DIRECT_CHILDREN));
        // The state is kept before leaving the grid, so its position field can be checked on this
        // same object after the grid stores it and after the grid uses it.
        final NavigationState sofas = current();
        RecyclerView grid = grid(R.id.fragment_furniture_recycler, 2);
        assertEquals(2, ((FurnitureAdapter) grid.getAdapter()).getFilteredItems(false).size());
        final long first = ((FurnitureAdapter) grid.getAdapter()).getItem(0).child.id();
        grid.getLayoutManager().findViewByPosition(0).performClick();
        ScreensFixture.idle();
        // Tapping the first item pushes a state whose configuration begins with that item's id.
        assertEquals(Long.valueOf(first), current().configuration.get().first);
        // The grid saved its position when it went; back on it, the position is used once.
        assertEquals(Optional.of(0), sofas.position);
        activity.onBackPressed();
        // Back on the grid, the stored position is read once and cleared, so the wait ends when it
        // becomes absent.
        ScreensFixture.idleUntil(() -> !sofas.position.isPresent());
        assertEquals(Optional.absent(), sofas.position);

        // A long press starts the selection; a tap adds the second item; the button bookmarks both.
        grid = grid(R.id.fragment_furniture_recycler, 2);
        final FurnitureAdapter adapter = (FurnitureAdapter) grid.getAdapter();
        grid.getLayoutManager().findViewByPosition(0).performLongClick();
        grid.getLayoutManager().findViewByPosition(1).performClick();
        final View button = activity.findViewById(R.id.fragment_furniture_list_selectionbutton);
        // The selection button gets explicit bounds before it is clicked.
        button.layout(0, 0, 1080, 100);
        button.performClick();
        // The wait is on the second item; once it is bookmarked, both items are checked. The
        // navigation top is still the sofas state, so bookmarking does not navigate.
        ScreensFixture.idleUntil(() -> Bookmarks.isBookmarked(adapter.getItem(1).child));
        assertTrue(Bookmarks.isBookmarked(adapter.getItem(0).child));
        assertTrue(Bookmarks.isBookmarked(adapter.getItem(1).child));
        assertEquals(sofas, current());
    }

    /** Search, then Apply shows the matches of the query typed; a query with no match shows the no-result text. */
    @Test
    public void applyShowsTheMatchesOfTheQueryTyped() {
        open(state(2, NavigationState.DisplayMode.DIRECT_CHILDREN));
        grid(R.id.fragment_furniture_recycler, 2);
        activity.findViewById(R.id.fragment_catalog_search_button).performClick();
        // The search button switches the top state to SEARCH_RESULTS; the name input is the first
        // child of the search grid.
        ScreensFixture.idleUntil(() -> current().displayMode == NavigationState.DisplayMode.SEARCH_RESULTS);
        final EditText name = ((android.support.design.widget.TextInputLayout) ((ViewGroup) activity
                .findViewById(R.id.string_search_grid)).getChildAt(0).findViewById(R.id.item_input_inputlayout)).getEditText();
        name.setText("Arm");
        activity.findViewById(R.id.string_search_apply).performClick();
        // grid waits for at least one item; the idleUntil that follows waits for exactly one,
        // "Armchair" for "Arm".
        final FurnitureAdapter adapter = (FurnitureAdapter) grid(R.id.fragment_furniture_recycler, 1).getAdapter();
        ScreensFixture.idleUntil(() -> adapter.getFilteredItems(false).size() == 1);
        assertEquals("Armchair", adapter.getItem(0).child.name());

        // The second search reuses the same EditText and adapter. "Table" must leave no match, so
        // the empty view must be visible and show the no-result string.
        activity.findViewById(R.id.fragment_catalog_search_button).performClick();
        ScreensFixture.idle();
        name.setText("Table");
        activity.findViewById(R.id.string_search_apply).performClick();
        ScreensFixture.idleUntil(() -> adapter.getFilteredItems(false).isEmpty());
        final TextView empty = activity.findViewById(android.R.id.empty);
        assertEquals(activity.getString(R.string.catalog_search_empty), empty.getText().toString());
        assertEquals(View.VISIBLE, empty.getVisibility());
    }

    @Test
    public void theCatalogListOpensACatalogThenTheParametricStepsAskTheItemCount() {
        // A state with no catalog in CATALOGS mode lists the catalogs; tapping the first must open
        // the one named "Main".
        open(new NavigationState(null, null, NavigationState.DisplayMode.CATALOGS));
        grid(R.id.recycler, 1).getLayoutManager().findViewByPosition(0).performClick();
        ScreensFixture.idle();
        assertEquals("Main", current().catalog.name());

        ((FragmentStack<NavigationState>) controller.getViewState().navigation).show(NavigationState.forParametric(catalog,
                CatalogServices.instance.findCompany(catalog), CatalogServices.categoriesTable().getCategory(2)), false);
        ScreensFixture.idleUntil(() -> activity.findViewById(R.id.fragment_parametric_fields) != null);
        final ViewGroup fields = activity.findViewById(R.id.fragment_parametric_fields);
        // A lone decimal point is no dimension yet: validate keeps the step.
        ((EditText) fields.getChildAt(0).findViewById(R.id.item_parametric_field_value)).setText(".");
        activity.findViewById(R.id.fragment_parametric_validate).performClick();
        ScreensFixture.idle();
        assertEquals(NavigationState.DisplayMode.PARAMETRIC_DIMENSIONS, current().displayMode);
        // The fields get 100, 101 and 102. Validation then moves to PARAMETRIC_ITEM_COUNT, and
        // DEPTH must read 101, the value of the field at index 1.
        for (int i = 0; i < 3; i++) {
            ((EditText) fields.getChildAt(i).findViewById(R.id.item_parametric_field_value)).setText(String.valueOf(100 + i));
        }
        activity.findViewById(R.id.fragment_parametric_validate).performClick();
        ScreensFixture.idle();
        assertEquals(NavigationState.DisplayMode.PARAMETRIC_ITEM_COUNT, current().displayMode);
        assertEquals(new BigDecimal(101), controller.getParametricState().getState()
                .getDimension(ParametricController.ParametricState.Dimension.DEPTH).get());
    }

    @Test
    public void theBackgroundGoesFromTheCatalogColourToAPhotoAndAway() {
        open(state(1, NavigationState.DisplayMode.DIRECT_CHILDREN));
        // A layout with the background container's id is added to the activity's container view,
        // giving the fragment transactions below a view with that id.
        final FrameLayout container = new FrameLayout(activity);
        container.setId(R.id.fragment_catalog_background_container);
        activity.getContainerView().addView(container);
        final FragmentManager manager = activity.getSupportFragmentManager();
        // The first call is passed colour 0, and the fragment under the tag must carry the
        // catalog_background drawable as its image id.
        CatalogBackgroundFragment.showBackgroundColor(manager, 0);
        manager.executePendingTransactions();
        final Fragment colour = manager.findFragmentByTag("CatalogFragmentBackgroundTag");
        assertEquals(R.drawable.catalog_background, colour.getArguments().getInt("IMAGE_ID_KEY"));

        // An image path replaces that fragment with one carrying the path and background_darker as
        // its colour.
        CatalogBackgroundFragment.showBackgroundImage(manager, "http://h/bg.jpg", 0);
        manager.executePendingTransactions();
        final Fragment photo = manager.findFragmentByTag("CatalogFragmentBackgroundTag");
        assertEquals("http://h/bg.jpg", photo.getArguments().getString("IMAGE_PATH_KEY"));
        // The new background alternates its colour with the one it replaces.
        assertEquals(R.color.background_darker, photo.getArguments().getInt("BACKGROUND_COLOR_KEY"));

        // A null path removes the background fragment, so nothing stays under the tag.
        CatalogBackgroundFragment.showBackgroundImage(manager, null, 0);
        manager.executePendingTransactions();
        assertEquals(null, manager.findFragmentByTag("CatalogFragmentBackgroundTag"));
    }

    @Test
    public void aSearchListsTheFurnitureMatchingItsText() {
        open(state(1, NavigationState.DisplayMode.DIRECT_CHILDREN));
        // These searches skip the search screen: a value is set on the controller's search filler
        // and openSearchResults is called on the current state.
        controller.getViewState().searchFiller.setStringFieldValue(FurnitureLoader.SearchField.NAME, Optional.of("Arm"));
        controller.openSearchResults(current());
        final RecyclerView grid = grid(R.id.fragment_furniture_recycler, 1);
        final List<FurnitureAdapter.Item> found = ((FurnitureAdapter) grid.getAdapter()).getFilteredItems(false);
        assertEquals(1, found.size());
        assertEquals("Armchair", found.get(0).child.name());
    }

    @Test
    public void aSearchByARangeListsTheFurnitureWithinIt() {
        open(state(1, NavigationState.DisplayMode.DIRECT_CHILDREN));
        // DIMENSION_X between 100 and 250 must match only "Sofa".
        controller.getViewState().searchFiller.setNumberFieldValue(FurnitureLoader.SearchField.DIMENSION_X_MIN, Optional.of(new BigDecimal(100)));
        controller.getViewState().searchFiller.setNumberFieldValue(FurnitureLoader.SearchField.DIMENSION_X_MAX, Optional.of(new BigDecimal(250)));
        controller.openSearchResults(current());
        final RecyclerView grid = grid(R.id.fragment_furniture_recycler, 1);
        final List<FurnitureAdapter.Item> found = ((FurnitureAdapter) grid.getAdapter()).getFilteredItems(false);
        assertEquals(1, found.size());
        assertEquals("Sofa", found.get(0).child.name());
    }
}
