/*
 * Checks the catalog screen under Robolectric on a catalog filled by ScreensFixture:
 * CatalogActivity opened at a NavigationState extra, moving into a child category and back in the
 * same activity, and the home screen's catalogs panel starting CatalogActivity. The list helper
 * waits until the recycler holds enough rows, then measures and lays it out with fixed bounds so
 * its rows exist as views that can be clicked.
 */
package com.talrerel.osmose.android.activities.cart;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;

import com.google.common.base.Optional;
import com.talrerel.osmose.android.activities.CatalogActivity;
import com.talrerel.osmose.android.activities.HomeActivity;
import com.talrerel.osmose.android.activities.ScreensFixture;
import com.talrerel.osmose.android.carrion.R;
import com.talrerel.osmose.android.navigation.NavigationState;
import com.talrerel.osmose.android.ui.screen.ScreenFragment;
import com.talrerel.osmose.android.ui.screens.catalog.ICatalogController;
import com.talrerel.osmose.core.cache.CacheContext;
import com.talrerel.osmose.core.model.objects.server.Catalog;
import com.talrerel.osmose.core.services.CatalogServices;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

/** The catalog controller as the activities register it: navigation in place, or in CatalogActivity from home. */
@RunWith(RobolectricTestRunner.class)
public class CatalogControllerTest {

    /**
     * Waits until the recycler exists and its adapter holds at least count items, e.g. 2 for the
     * category list below.
     */
    private static RecyclerView list(final android.app.Activity activity, final int count) {
        ScreensFixture.idleUntil(() -> activity.findViewById(R.id.recycler) != null
                && ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter().getItemCount() >= count);
        final RecyclerView list = activity.findViewById(R.id.recycler);
        // Robolectric does not lay out views by itself; without this, findViewByPosition returns
        // null. The 1080 by 1920 bounds leave room for the first rows.
        list.measure(0, 0);
        list.layout(0, 0, 1080, 1920);
        return list;
    }

    @Test
    public void theCatalogActivityOpensAtItsStateThenNavigatesInPlaceAndBack() {
        ScreensFixture.fillCatalog();
        final Catalog catalog = CacheContext.catalogs().getCatalogById(1);
        // Catalog 1 at its category 1, showing its direct children; the fixture names that
        // category Living and its first child Sofas, as the asserts below check.
        final NavigationState living = new NavigationState(catalog, CatalogServices.instance.findCompany(catalog),
                Optional.of(CatalogServices.categoriesTable().getCategory(1)), NavigationState.DisplayMode.DIRECT_CHILDREN);
        final Intent intent = new Intent(RuntimeEnvironment.getApplication(), CatalogActivity.class)
                .putExtra("NAVIGATION_STATE", living);
        final CatalogActivity activity = Robolectric.buildActivity(CatalogActivity.class, intent).setup().get();
        final ICatalogController controller =
                (ICatalogController) activity.getController(ScreenFragment.ScreenType.CATALOG_IN_ACTIVITY);

        // Tapping the first row moves the controller's state to that child in place, without
        // starting another activity.
        list(activity, 2).getLayoutManager().findViewByPosition(0).performClick();
        ScreensFixture.idle();
        assertEquals("Sofas", controller.getViewState().navigation.current().category.get().name());
        // Back pops the navigation to the parent category within the same activity.
        activity.onBackPressed();
        ScreensFixture.idle();
        assertEquals("Living", controller.getViewState().navigation.current().category.get().name());
    }

    @Test
    public void theHomeCatalogsPanelOpensTheCatalogInCatalogActivity() {
        ScreensFixture.fillCatalog();
        // Built without an intent, as the launcher would open it.
        final HomeActivity activity = Robolectric.buildActivity(HomeActivity.class).setup().get();
        ScreensFixture.idle();
        activity.findViewById(R.id.fragment_home_catalogs_button).performClick();
        // The first row of the catalogs panel is the catalog the fixture names Main.
        list(activity, 1).getLayoutManager().findViewByPosition(0).performClick();

        // The panel starts CatalogActivity and passes the chosen catalog as the NAVIGATION_STATE
        // extra.
        final Intent started = Shadows.shadowOf(activity).getNextStartedActivity();
        assertEquals(CatalogActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("Main", ((NavigationState) started.getSerializableExtra("NAVIGATION_STATE")).catalog.name());
    }
}
