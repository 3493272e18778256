/*
 * Robolectric tests that drive the home screen of HomeActivity over a catalog filled by
 * ScreensFixture.fillCatalog. Each test fills the cache, builds and sets up the activity, runs
 * queued work with ScreensFixture.idle, then clicks views and checks the navigation panel's state,
 * the pager, the popup or the Intent the activity starts. catalogOpened reads that Intent, checks
 * that it targets CatalogActivity and returns the NavigationState it carries under
 * "NAVIGATION_STATE". Some tests rewrite cache tables (version, catalogs, shortcuts) before the
 * activity is built, so the screen is set up over the changed data.
 */
package com.talrerel.osmose.android.activities.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static com.talrerel.osmose.core.cache.CatalogFixture.json;
import static com.talrerel.osmose.core.cache.CatalogFixture.sync;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.talrerel.osmose.android.activities.CatalogActivity;
import com.talrerel.osmose.android.activities.HomeActivity;
import com.talrerel.osmose.android.activities.ScreensFixture;
import com.talrerel.osmose.android.activities.catalog.BarcodeSearchFragment;
import com.talrerel.osmose.android.adapter.HomeSlidesAdapter;
import com.talrerel.osmose.android.carrion.R;
import com.talrerel.osmose.android.navigation.NavigationState;
import com.talrerel.osmose.android.ui.screen.ScreenFragment;

import com.google.common.base.Optional;
import com.talrerel.osmose.android.util.Bookmarks;
import com.talrerel.osmose.core.cache.CacheContext;
import com.talrerel.osmose.core.cache.CatalogFixture;
import com.talrerel.osmose.core.cache.sync.DatabaseCache;
import com.talrerel.osmose.core.cache.sync.DatabaseCache.CacheTable;
import com.talrerel.osmose.core.model.objects.server.Trend;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class HomeScreenTest {

    @Test
    public void homeShowsTheHomePageItsShortcutsTheSlidesAndATrendWithItsPoint() {
        // The catalog is filled before the activity is built, so the home screen is set up over
        // the fixture's data.
        ScreensFixture.fillCatalog();
        final HomeActivity activity = Robolectric.buildActivity(HomeActivity.class).setup().get();
        ScreensFixture.idle();
        final HomeFragment home = (HomeFragment) activity.getFragment(ScreenFragment.ScreenType.HOME);

        // The pager shows the home page first, with its shortcut.
        assertEquals(2, home.views.photoPager.getAdapter().getCount());
        final View page = activity.findViewById(R.id.fragment_homepage_shortcuts);
        assertEquals("Sofas", ((TextView) page.findViewById(R.id.item_homepage_shortcut_title)).getText().toString());

        // The slides button opens the secondary panel: the grid of the two slides.
        activity.findViewById(R.id.fragment_home_slides_button).performClick();
        ScreensFixture.idle();
        assertEquals(HomeNavigationFragment.State.DISPLAY_SECONDARY, home.views.navigation.state);
        final RecyclerView grid = (RecyclerView) activity.findViewById(R.id.fragment_home_slides_recycler);
        assertEquals(2, ((HomeSlidesAdapter) grid.getAdapter()).getFilteredItems(false).size());

        // A tap on the trend in the grid turns the pager to it; the trend page shows its point of interest,
        // which opens the furniture's popup.
        grid.measure(0, 0);
        grid.layout(0, 0, 1080, 1920);
        // The grid was measured and laid out at 1080 by 1920 just above, because a RecyclerView
        // creates view holders only during layout; without it findViewHolderForAdapterPosition
        // would find no holder. The position is the last filtered item, size - 1 = 1 for the two
        // slides.
        grid.findViewHolderForAdapterPosition(((HomeSlidesAdapter) grid.getAdapter()).getFilteredItems(false).size() - 1)
                .itemView.performClick();
        ScreensFixture.idle();
        // Page 1 of the pager matches index 1 of the home data's slides, read as the trend below.
        assertEquals(1, home.views.photoPager.getCurrentItem());
        TrendPhotoFragment trend = null;
        // The loop keeps the last TrendPhotoFragment among the home fragment's children; the
        // assertion only checks that one exists.
        for (final Fragment fragment : home.getChildFragmentManager().getFragments()) {
            if (fragment instanceof TrendPhotoFragment) {
                trend = (TrendPhotoFragment) fragment;
            }
        }
        assertTrue(trend != null);
        final Trend trendSlide = (Trend) home.homeController.getHomeData().slides.get(1);
        // The point is selected through the controller with no first argument, rather than by a
        // tap on the photo; the popup appears only after queued work, hence idleUntil on its title
        // view.
        home.homeController.onPointSelected(Optional.absent(), Optional.of(trendSlide.getPois().get(0)));
        ScreensFixture.idleUntil(() -> activity.findViewById(R.id.popup_item_title) != null);
        assertEquals("Sofa", ((TextView) activity.findViewById(R.id.popup_item_title)).getText().toString());
        // Its toggle bookmarks the furniture.
        activity.findViewById(R.id.popup_item_add).performClick();
        // The check reads the bookmark of the furniture that the cache's loader finds under id 7.
        assertTrue(Bookmarks.isBookmarked(CacheContext.getInstance().furnitureLoader().findById(7)));
    }

    private static NavigationState catalogOpened(final HomeActivity activity) {
        // Robolectric's getNextStartedActivity takes the Intent off the queue, so each call
        // returns the next Intent started; the second call in the next test sees the photo's
        // Intent, not the shortcut's.
        final Intent started = Shadows.shadowOf(activity).getNextStartedActivity();
        assertEquals(CatalogActivity.class.getName(), started.getComponent().getClassName());
        return (NavigationState) started.getSerializableExtra("NAVIGATION_STATE");
    }

    /** The shortcut opens its category; the photo opens the catalog where the springboard says (here: the catalog list). */
    @Test
    public void theShortcutOpensItsCategoryAndThePhotoTheCatalogList() {
        ScreensFixture.fillCatalog();
        final HomeActivity activity = Robolectric.buildActivity(HomeActivity.class).setup().get();
        ScreensFixture.idle();
        activity.findViewById(R.id.item_homepage_shortcut_layout).performClick();
        final NavigationState sofas = catalogOpened(activity);
        assertEquals("Sofas", sofas.category.get().name());
        assertEquals(NavigationState.DisplayMode.DIRECT_CHILDREN, sofas.displayMode);

        activity.findViewById(R.id.fragment_homepage_photo).performClick();
        final NavigationState springboard = catalogOpened(activity);
        assertEquals(NavigationState.DisplayMode.CATALOGS, springboard.displayMode);
        // The CATALOGS mode with no catalog set is the catalog list that the springboard leads to
        // with the fixture's settings.
        assertEquals(null, springboard.catalog);
    }

    /** With two catalogs and the main categories on, the photo opens the main categories of the first catalog. */
    @Test
    public void withTwoCatalogsThePhotoOpensTheMainCategoriesOfTheFirst() {
        final DatabaseCache cache = ScreensFixture.fillCatalog();
        // The version rows are removed so that the synced row alone sets the display flags, with
        // the main categories on.
        cache.getWritableDatabase().delete("version", null, null);
        sync(cache, CacheTable.VERSION, json("version", 4, "display_primary_button", true, "display_secondary_button", true,
                "display_main_categories", true));
        sync(cache, CacheTable.CATALOGS, json("id", 2, "name", "Outdoor", "currency", "EUR", "company_id", 1, "position", 2,
                "furniture_description_tabs", Collections.singletonList("details")));
        // The catalogs are reset after both syncs and before the activity is built, so the second
        // catalog is read with the first.
        CacheContext.catalogs().reset();
        final HomeActivity activity = Robolectric.buildActivity(HomeActivity.class).setup().get();
        ScreensFixture.idle();
        activity.findViewById(R.id.fragment_homepage_photo).performClick();
        final NavigationState main = catalogOpened(activity);
        assertEquals(NavigationState.DisplayContent.MAIN_CATEGORIES, main.contentType);
        // "Main" is the fixture's catalog; the added "Outdoor" one has position 2, so it comes
        // second.
        assertEquals("Main", main.catalog.name());
    }

    /**
     * A codes shortcut opens the barcode search; a code read (here no camera feeds the detector: the code is handed
     * on as its trackers do, from another thread) searches the references: an exact one opens its furniture's
     * datasheet, another shows that nothing matches.
     */
    @Test
    public void aCodesShortcutOpensTheBarcodeSearchWhoseCodeOpensTheDatasheet() {
        final DatabaseCache cache = ScreensFixture.fillCatalog();
        // With the fixture's shortcuts removed, the Scan shortcut (id 4, subtitle tagged with
        // qr_codes) is the only one, so the click below hits it.
        cache.getWritableDatabase().delete("homepage_shortcuts", null, null);
        sync(cache, CacheTable.HOMEPAGES, json("id", 1, "position", 0, "name", "Welcome", "shortcuts", Collections.singletonList(
                CatalogFixture.object("id", 4, "title", "Scan", "subtitle", "Read a code[qr_codes]", "homepage_id", 1))));
        final HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        ScreensFixture.idle();
        home.findViewById(R.id.item_homepage_shortcut_layout).performClick();
        // The Intent started by the home screen is the one that builds CatalogActivity, so the
        // catalog opens on the screen the shortcut asked for: the barcode search.
        final CatalogActivity activity = Robolectric.buildActivity(CatalogActivity.class,
                Shadows.shadowOf(home).getNextStartedActivity()).setup().get();
        final BarcodeSearchFragment barcodes = (BarcodeSearchFragment) activity.getFragment(ScreenFragment.ScreenType.BARCODES);
        final TextView message = activity.findViewById(R.id.fragment_barcodes_message);

        final Thread detector = new Thread(() -> barcodes.onBarcodeDetected("AR"));
        detector.start();
        // idleUntil runs the main looper until the detector thread's search has posted the
        // empty-result text for "AR".
        ScreensFixture.idleUntil(() -> message.getText().toString().equals(activity.getString(R.string.catalog_search_empty)));
        assertEquals(activity.getString(R.string.catalog_search_empty), message.getText().toString());
        // "ARM" is handed on from the test thread; an exact match starts an activity instead of
        // changing the message.
        barcodes.onBarcodeDetected("ARM");
        final Intent[] started = new Intent[1];
        // The one-element array lets the lambda keep the Intent it took off the queue, since a
        // lambda cannot assign a local variable.
        ScreensFixture.idleUntil(() -> (started[0] = Shadows.shadowOf(activity).getNextStartedActivity()) != null);
        // The configuration's first value, 8, is the one the datasheet is opened for.
        assertEquals(Long.valueOf(8), ((NavigationState) started[0].getSerializableExtra("NAVIGATION_STATE")).configuration.get().first);
    }

    /** The two panel buttons open, swap and close their panels; the dim and back close what is open. */
    @Test
    public void thePanelButtonsOpenSwapAndCloseThePanels() {
        ScreensFixture.fillCatalog();
        final HomeActivity activity = Robolectric.buildActivity(HomeActivity.class).setup().get();
        ScreensFixture.idle();
        final HomeFragment home = (HomeFragment) activity.getFragment(ScreenFragment.ScreenType.HOME);
        final View catalogs = activity.findViewById(R.id.fragment_home_catalogs_button);
        final View slides = activity.findViewById(R.id.fragment_home_slides_button);

        catalogs.performClick();
        // The catalogs button opens the primary panel.
        assertEquals(HomeNavigationFragment.State.DISPLAY_PRIMARY, home.views.navigation.state);
        slides.performClick();
        // The slides button swaps straight to the secondary panel without closing first.
        assertEquals(HomeNavigationFragment.State.DISPLAY_SECONDARY, home.views.navigation.state);
        home.views.navigation.dimView.performClick();
        // A tap on the dim view closes whichever panel is open.
        assertEquals(HomeNavigationFragment.State.DEFAULT_STATE, home.views.navigation.state);
        catalogs.performClick();
        catalogs.performClick();
        // A second click on the same button closes its own panel, back to the default state.
        assertEquals(HomeNavigationFragment.State.DEFAULT_STATE, home.views.navigation.state);
        slides.performClick();
        // onBackPressed returns true when the home fragment consumes Back to close the open panel.
        assertTrue(home.onBackPressed());
        assertEquals(HomeNavigationFragment.State.DEFAULT_STATE, home.views.navigation.state);
    }
}
