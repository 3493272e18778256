package com.talrerel.osmose.android.activities.catalog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.common.base.Optional;
import com.talrerel.osmose.android.activities.CatalogHostActivity;
import com.talrerel.osmose.android.activities.ScreensFixture;
import com.talrerel.osmose.android.adapter.CategoryAdapter;
import com.talrerel.osmose.android.adapter.FurnitureAdapter;
import com.talrerel.osmose.android.carrion.R;
import com.talrerel.osmose.android.contracts.content.ContentListener;
import com.talrerel.osmose.android.navigation.CatalogNavigationStack;
import com.talrerel.osmose.android.navigation.NavigationState;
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

import java.math.BigDecimal;
import java.util.List;

/** The category and furniture grids on the synced catalog. */
@RunWith(RobolectricTestRunner.class)
public class CatalogScreensTest {

    private CatalogHostActivity activity;
    private Catalog catalog;

    @Before
    public void setUp() {
        ScreensFixture.fillCatalog();
        activity = Robolectric.buildActivity(CatalogHostActivity.class).setup().get();
        catalog = CacheContext.catalogs().getCatalogById(1);
    }

    private NavigationState state(final long categoryId, final NavigationState.DisplayMode mode) {
        final Category category = CatalogServices.categoriesTable().getCategory(categoryId);
        return new NavigationState(catalog, CatalogServices.instance.findCompany(catalog), Optional.of(category), mode);
    }

    private RecyclerView show(final Fragment fragment, final int recyclerId, final int count) {
        activity.show(fragment);
        final RecyclerView recycler = activity.findViewById(recyclerId);
        ScreensFixture.idleUntil(() -> recycler.getAdapter().getItemCount() >= count);
        recycler.measure(0, 0);
        recycler.layout(0, 0, 1080, 1920);
        return recycler;
    }

    @Test
    public void theCategoryGridListsTheChildrenAndOpensOne() {
        final RecyclerView grid = show(CategoryListFragment.newInstance(
                state(1, NavigationState.DisplayMode.DIRECT_CHILDREN), CatalogHostActivity.TYPE), R.id.recycler, 2);
        final List<CategoryAdapter.Entry> entries = ((CategoryAdapter) grid.getAdapter()).getFilteredItems(false);
        assertEquals(2, entries.size());
        final View first = grid.getLayoutManager().findViewByPosition(0);
        assertEquals("Sofas", ((TextView) first.findViewById(R.id.item_category_name)).getText().toString());
        first.performClick();
        assertEquals("openCategory Sofas", activity.calls.get(0));
    }

    @Test
    public void theFurnitureGridOpensAFurnitureAndBookmarksASelection() {
        final NavigationState sofas = state(2, NavigationState.DisplayMode.DIRECT_CHILDREN);
        final RecyclerView grid = show(CatalogFurnitureFragment.newInstance(sofas, CatalogHostActivity.TYPE),
                R.id.fragment_furniture_recycler, 2);
        final FurnitureAdapter adapter = (FurnitureAdapter) grid.getAdapter();
        assertEquals(2, adapter.getFilteredItems(false).size());
        grid.getLayoutManager().findViewByPosition(0).performClick();
        assertEquals("openFurniture " + adapter.getItem(0).child.name(), activity.calls.get(0));

        // A long press starts the selection; a tap adds the second item; the button bookmarks both.
        grid.getLayoutManager().findViewByPosition(0).performLongClick();
        grid.getLayoutManager().findViewByPosition(1).performClick();
        assertEquals(1, activity.calls.size());
        final View button = activity.findViewById(R.id.fragment_furniture_list_selectionbutton);
        button.layout(0, 0, 1080, 100);
        button.performClick();
        ScreensFixture.idleUntil(() -> Bookmarks.isBookmarked(adapter.getItem(1).child));
        assertTrue(Bookmarks.isBookmarked(adapter.getItem(0).child));
        assertTrue(Bookmarks.isBookmarked(adapter.getItem(1).child));
    }

    @Test
    public void theScrollPositionIsSavedWhenTheGridGoesAndUsedOnceOnItsReturn() {
        final NavigationState sofas = state(2, NavigationState.DisplayMode.DIRECT_CHILDREN);
        show(CatalogFurnitureFragment.newInstance(sofas, CatalogHostActivity.TYPE), R.id.fragment_furniture_recycler, 2);
        show(CategoryListFragment.newInstance(state(1, NavigationState.DisplayMode.DIRECT_CHILDREN), CatalogHostActivity.TYPE),
                R.id.recycler, 2);
        assertEquals(Optional.of(0), sofas.position);
        show(CatalogFurnitureFragment.newInstance(sofas, CatalogHostActivity.TYPE), R.id.fragment_furniture_recycler, 2);
        ScreensFixture.idleUntil(() -> !sofas.position.isPresent());
        assertEquals(Optional.absent(), sofas.position);
    }

    @Test
    public void theNavigationStackShowsTheCatalogsThenTheParametricSteps() {
        final CatalogNavigationStack stack = new CatalogNavigationStack(null, activity.getContainerView().getId(),
                new ContentListener<NavigationState>() {
                    @Override public void onContentChanged(final NavigationState item, final int transition) { }
                    @Override public boolean keepsStack() { return true; }
                }, activity::getSupportFragmentManager, CatalogHostActivity.TYPE);
        stack.show(new NavigationState(null, null, NavigationState.DisplayMode.CATALOGS), false);
        activity.getSupportFragmentManager().executePendingTransactions();
        final RecyclerView list = activity.findViewById(R.id.recycler);
        list.measure(0, 0);
        list.layout(0, 0, 1080, 1920);
        list.getLayoutManager().findViewByPosition(0).performClick();
        assertEquals("openCatalog Main", activity.calls.get(0));

        stack.show(NavigationState.forParametric(catalog, CatalogServices.instance.findCompany(catalog),
                CatalogServices.categoriesTable().getCategory(2)), false);
        activity.getSupportFragmentManager().executePendingTransactions();
        final ViewGroup fields = activity.findViewById(R.id.fragment_parametric_fields);
        for (int i = 0; i < 3; i++) {
            ((EditText) fields.getChildAt(i).findViewById(R.id.item_parametric_field_value)).setText(String.valueOf(100 + i));
        }
        activity.findViewById(R.id.fragment_parametric_validate).performClick();
        assertEquals("onItemCountRequested", activity.calls.get(1));
        assertEquals(new BigDecimal(101), activity.controller.getParametricState().getState()
                .getDimension(ParametricController.ParametricState.Dimension.DEPTH).get());
    }

    @Test
    public void theBackgroundGoesFromTheCatalogColourToAPhotoAndAway() {
        final FrameLayout container = new FrameLayout(activity);
        container.setId(R.id.fragment_catalog_background_container);
        activity.getContainerView().addView(container);
        final FragmentManager manager = activity.getSupportFragmentManager();
        CatalogBackgroundFragment.showBackgroundColor(manager, 0);
        manager.executePendingTransactions();
        final Fragment colour = manager.findFragmentByTag("CatalogFragmentBackgroundTag");
        assertEquals(R.drawable.catalog_background, colour.getArguments().getInt("IMAGE_ID_KEY"));

        CatalogBackgroundFragment.showBackgroundImage(manager, "http://h/bg.jpg", 0);
        manager.executePendingTransactions();
        final Fragment photo = manager.findFragmentByTag("CatalogFragmentBackgroundTag");
        assertEquals("http://h/bg.jpg", photo.getArguments().getString("IMAGE_PATH_KEY"));
        // The new background alternates its colour with the one it replaces.
        assertEquals(R.color.background_darker, photo.getArguments().getInt("BACKGROUND_COLOR_KEY"));

        CatalogBackgroundFragment.showBackgroundImage(manager, null, 0);
        manager.executePendingTransactions();
        assertEquals(null, manager.findFragmentByTag("CatalogFragmentBackgroundTag"));
    }

    @Test
    public void aSearchListsTheFurnitureMatchingItsText() {
        final NavigationState search = state(1, NavigationState.DisplayMode.SEARCH_RESULTS);
        activity.controller.getViewState().searchFiller
                .setStringFieldValue(FurnitureLoader.SearchField.NAME, Optional.of("Arm"));
        final RecyclerView grid = show(CatalogFurnitureFragment.newInstance(search, CatalogHostActivity.TYPE),
                R.id.fragment_furniture_recycler, 1);
        final List<FurnitureAdapter.Item> found = ((FurnitureAdapter) grid.getAdapter()).getFilteredItems(false);
        assertEquals(1, found.size());
        assertEquals("Armchair", found.get(0).child.name());
    }
}
