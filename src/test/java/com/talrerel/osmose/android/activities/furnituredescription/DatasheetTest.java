/*
 * Robolectric tests that open CatalogActivity on a furniture's datasheet and drive what it offers.
 * ScreensFixture.fillCatalog supplies the catalog, and some tests sync extra rows into it through
 * CatalogFixture. openDatasheet starts the activity with a NavigationState and waits for the
 * description recycler to hold seven items. It then lays the recycler out so its rows exist as
 * views. Clicks are made on buttons found by their label. Navigation away is checked by taking the
 * next started intent from the activity's shadow, and configuratorOpened reads the furniture id
 * from the configurator intent.
 */
package com.talrerel.osmose.android.activities.furnituredescription;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static com.talrerel.osmose.core.cache.CatalogFixture.json;
import static com.talrerel.osmose.core.cache.CatalogFixture.sync;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.common.base.Optional;
import com.talrerel.osmose.android.activities.CatalogActivity;
import com.talrerel.osmose.android.activities.ScreensFixture;
import com.talrerel.osmose.android.activities.VisualizationActivity;
import com.talrerel.osmose.android.adapter.ReviewAdapter;
import com.talrerel.osmose.android.carrion.R;
import com.talrerel.osmose.android.navigation.NavigationState;
import com.talrerel.osmose.android.ui.screen.ScreenFragment;
import com.talrerel.osmose.android.ui.screens.catalog.ICatalogController;
import com.talrerel.osmose.android.util.Bookmarks;
import com.talrerel.osmose.android.util.ProjectOpener;
import com.talrerel.osmose.core.app.config.ConfigLoadOptions;
import com.talrerel.osmose.core.cache.CacheContext;
import com.talrerel.osmose.core.cache.sync.DatabaseCache;
import com.talrerel.osmose.core.cache.sync.DatabaseCache.CacheTable;
import com.talrerel.osmose.core.model.objects.server.Catalog;
import com.talrerel.osmose.core.services.CatalogServices;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** A furniture's datasheet: its tabs, buttons, reviews (in each order) and album. */
@RunWith(RobolectricTestRunner.class)
public class DatasheetTest {

    /**
     * RecyclerView binds its rows only during layout, and Robolectric lays out nothing by itself,
     * so the recycler is measured and placed by hand. The exact 1080 by 4000 size gives room for
     * the rows lower in the datasheet to be bound and found by id.
     */
    private static RecyclerView laidOut(final RecyclerView recycler) {
        recycler.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 1080, 4000);
        return recycler;
    }

    private static CatalogActivity openDatasheet(final long furnitureId) {
        // Catalog 1 is the one the fixture fills; its company is looked up so the NavigationState
        // is complete.
        final Catalog catalog = CacheContext.catalogs().getCatalogById(1);
        // "NAVIGATION_STATE" is the extra the activity reads; the bookmarks test reads the same
        // key back from the datasheet intent it starts.
        final CatalogActivity activity = Robolectric.buildActivity(CatalogActivity.class, new Intent(RuntimeEnvironment.getApplication(),
                CatalogActivity.class).putExtra("NAVIGATION_STATE", new NavigationState(
                catalog, CatalogServices.instance.findCompany(catalog), furnitureId, Optional.absent()))).setup().get();
        // The datasheet loads asynchronously, so the test polls until the recycler exists and
        // holds its seven items, five tabs between two spaces. Laying it out before that would
        // bind an incomplete list.
        ScreensFixture.idleUntil(() -> activity.findViewById(R.id.fragment_description_recycler) != null
                && ((RecyclerView) activity.findViewById(R.id.fragment_description_recycler)).getAdapter().getItemCount() == 7);
        laidOut(activity.findViewById(R.id.fragment_description_recycler));
        return activity;
    }

    /** The fixture's catalog with a table (id 9, with a web page) whose structure has a model. */
    private static void fillTableWithModel() {
        // Adds structure 1 with a model document attached to it, and table 9 built on that
        // structure, with a web page and in category 2. The visualize, web and cart tests use this
        // table.
        final DatabaseCache cache = ScreensFixture.fillCatalog();
        sync(cache, CacheTable.STRUCTURES, json("id", 1, "name", "Frame", "reference", "FRAME", "price", 5, "catalog_id", 1));
        sync(cache, CacheTable.DOCUMENTS,
                json("id", 11, "type", "model", "fileable_type", "structure", "fileable_id", 1, "file_url", "http://h/frame.g3dj"));
        sync(cache, CacheTable.FURNITURES, json("id", 9, "name", "Table", "reference", "TAB", "price", 8, "structure_id", 1,
                "url", "https://shop.example/table", "categories", Collections.singletonList(2.0)));
    }

    /**
     * Looks only at direct children and returns the first TextView whose whole text equals the
     * label, or null. A button that sits inside a nested group would not be found.
     */
    private static View find(final ViewGroup parent, final String text) {
        for (int i = 0; i < parent.getChildCount(); i++) {
            final View child = parent.getChildAt(i);
            if (child instanceof TextView && text.equals(((TextView) child).getText().toString())) {
                return child;
            }
        }
        return null;
    }

    /**
     * Reads the author of each review in the adapter's current order, so the result shows the
     * active sort.
     */
    private static List<String> authors(final ReviewAdapter adapter) {
        final List<String> authors = new ArrayList<>();
        for (final ReviewAdapter.ReviewItem item : adapter.items) {
            authors.add(item.getData().author());
        }
        return authors;
    }

    @Test
    public void theDatasheetShowsItsTabsButtonsReviewsAndAlbum() {
        ScreensFixture.fillCatalog();
        // In the fixture's catalog, furniture 7 is the sofa named below.
        final CatalogActivity activity = openDatasheet(7);
        final RecyclerView tabs = activity.findViewById(R.id.fragment_description_recycler);
        final FurnitureDescriptionFragment datasheet = (FurnitureDescriptionFragment) activity
                .getFragment(ScreenFragment.ScreenType.CATALOG_IN_ACTIVITY).getChildFragmentManager()
                .findFragmentById(R.id.fragment_catalog_container);

        // The five tabs of the catalog between two spaces; the details tab names the furniture.
        assertEquals(7, tabs.getAdapter().getItemCount());
        assertEquals("Sofa", ((TextView) activity.findViewById(R.id.item_description_details_name)).getText().toString());
        // Its width shows in the catalog's unit of dimensions, millimetres.
        final ArrayList<View> width = new ArrayList<>();
        // findViewsWithText matches views whose text contains the string, so a count of one means
        // the width appears once, formatted in millimetres.
        activity.getWindow().getDecorView().findViewsWithText(width, "200 mm", View.FIND_VIEWS_WITH_TEXT);
        assertEquals(1, width.size());

        // The bookmark button goes to the catalog controller, which bookmarks the furniture.
        final ViewGroup buttons = activity.findViewById(R.id.item_description_details_first_row);
        find(buttons, activity.getString(R.string.furniture_bookmarks)).performClick();
        // Bookmarking completes later, so the test waits until the stored furniture reports it
        // before asserting.
        ScreensFixture.idleUntil(() -> Bookmarks.isBookmarked(CacheContext.getInstance().furnitureLoader().findById(7)));
        assertTrue(Bookmarks.isBookmarked(CacheContext.getInstance().furnitureLoader().findById(7)));

        // The reviews tab shows both reviews; "see all" opens them, lowest rated first, then most recent first.
        final ViewGroup reviews = activity.findViewById(R.id.item_description_comments_list);
        // The reviews tab lists both reviews inline; "see all" then opens the full list.
        assertEquals(2, reviews.getChildCount());
        activity.findViewById(R.id.item_description_comments_see_all).performClick();
        ScreensFixture.idle();
        final RecyclerView full = activity.findViewById(R.id.fragment_review_full_recycler);
        final ReviewAdapter adapter = (ReviewAdapter) full.getAdapter();
        // The full list fills asynchronously, so the test waits for both items before reading the
        // order.
        ScreensFixture.idleUntil(() -> adapter.items.size() == 2);
        assertEquals("[Ann, Bob]", authors(adapter).toString());
        final Spinner sort = activity.findViewById(R.id.fragment_review_spinner);
        // The order's label says it: Ann's 2 before Bob's 5.
        assertEquals("Lowest rated first", ((TextView) sort.getSelectedView()).getText().toString());
        // Position 1 switches the order and puts Bob first, the reverse of the lowest-rated order.
        sort.setSelection(1);
        ScreensFixture.idleUntil(() -> authors(adapter).get(0).equals("Bob"));
        assertEquals("[Bob, Ann]", authors(adapter).toString());

        // Back closes the reviews and stays on the datasheet; the album opens at a photo.
        activity.onBackPressed();
        ScreensFixture.idle();
        // Back removes the full review list, and the datasheet fragment captured earlier is still
        // added.
        assertEquals(null, activity.findViewById(R.id.fragment_review_full_recycler));
        assertTrue(datasheet.isAdded());
        ((ICatalogController) activity.getController(ScreenFragment.ScreenType.CATALOG_IN_ACTIVITY)).getDescriptionPresenter().openAlbum(0);
        ScreensFixture.idle();
        assertTrue(activity.findViewById(R.id.fragment_description_album_full_pager) != null);
    }

    /** A furniture of a collection: its presentation names the collection, its album shows the photos after the first. */
    @Test
    public void theDatasheetShowsTheCollectionNameAndTheAlbumPhotos() {
        final DatabaseCache cache = ScreensFixture.fillCatalog();
        // Collection 20, "Nordic", holds table 9, and the table gets three photos, ids and
        // positions 20 to 22.
        sync(cache, CacheTable.COLLECTIONS, json("id", 20, "catalog_id", 1, "name", "Nordic"));
        sync(cache, CacheTable.FURNITURES, json("id", 9, "name", "Table", "reference", "TAB", "price", 8, "structure_id", 1,
                "collection_id", 20, "description", "A table", "categories", Collections.singletonList(2.0)));
        for (int id = 20; id < 23; id++) {
            sync(cache, CacheTable.DOCUMENTS, json("id", id, "type", "photo", "fileable_type", "furniture", "fileable_id", 9,
                    "position", id, "file_url", "http://h/table" + id + ".jpg"));
        }
        final CatalogActivity activity = openDatasheet(9);
        assertEquals(activity.getString(R.string.furniture_collection) + " Nordic",
                ((TextView) activity.findViewById(R.id.item_description_full_collection)).getText().toString());
        // Three photos give two pages: the album pager leaves out the first photo.
        assertEquals(2, ((android.support.v4.view.ViewPager) activity.findViewById(R.id.item_description_album_pager))
                .getAdapter().getCount());
    }

    /** Bookmarking says so with a button that opens the bookmarks: they list the furniture, which opens its datasheet. */
    @Test
    public void theBookmarkMessageOpensTheBookmarksWhichOpenTheDatasheet() {
        ScreensFixture.fillCatalog();
        final CatalogActivity activity = openDatasheet(7);
        find(activity.findViewById(R.id.item_description_details_first_row), activity.getString(R.string.furniture_bookmarks))
                .performClick();
        ScreensFixture.idleUntil(() -> activity.findViewById(R.id.crouton_message_button) != null);
        assertEquals(activity.getString(R.string.added_to_bookmarks),
                ((TextView) activity.findViewById(R.id.crouton_message_text)).getText().toString());
        final TextView button = activity.findViewById(R.id.crouton_message_button);
        assertEquals(activity.getString(R.string.crouton_button_bookmarks), button.getText().toString());
        button.performClick();

        // The crouton button started an intent, and building a second CatalogActivity from it
        // shows the bookmarks screen.
        final CatalogActivity bookmarks = Robolectric.buildActivity(CatalogActivity.class,
                shadowOf(activity).getNextStartedActivity()).setup().get();
        // The test waits until the adapter holds more than one item; the filtered list then holds
        // only the sofa.
        ScreensFixture.idleUntil(() -> bookmarks.findViewById(R.id.fragment_furniture_recycler) != null
                && ((RecyclerView) bookmarks.findViewById(R.id.fragment_furniture_recycler)).getAdapter().getItemCount() > 1);
        final RecyclerView grid = laidOut(bookmarks.findViewById(R.id.fragment_furniture_recycler));
        final com.talrerel.osmose.android.adapter.FurnitureAdapter adapter =
                (com.talrerel.osmose.android.adapter.FurnitureAdapter) grid.getAdapter();
        assertEquals(1, adapter.getFilteredItems(false).size());
        assertEquals("Sofa", adapter.getItem(0).child.name());
        // Tapping the sofa's cell starts a datasheet whose NavigationState configuration names
        // furniture 7.
        grid.getLayoutManager().findViewByPosition(0).performClick();
        final NavigationState datasheet = (NavigationState) shadowOf(bookmarks).getNextStartedActivity()
                .getSerializableExtra("NAVIGATION_STATE");
        assertEquals(Long.valueOf(7), datasheet.configuration.get().first);
    }

    /** Visualize and cart open the furniture's configuration in the configurator; web opens its page in a browser. */
    @Test
    public void theVisualizeWebAndCartButtonsLeaveForTheConfiguratorAndTheBrowser() {
        fillTableWithModel();
        // The storage permission is granted in advance so visualize goes straight to the
        // configurator. The resolve info gives the page's view intent an activity to resolve to.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        final Intent browse = new Intent(Intent.ACTION_VIEW, Uri.parse("https://shop.example/table"));
        final ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "Browser";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(browse, browser);
        final CatalogActivity activity = openDatasheet(9);
        final ViewGroup first = activity.findViewById(R.id.item_description_details_first_row);
        final ViewGroup second = activity.findViewById(R.id.item_description_details_second_row);

        // Four buttons: visualize and web on the first row, cart and bookmark on the second.
        find(first, activity.getString(R.string.furniture_web)).performClick();
        // The web button's intent is a view action on the table's url, taken from the shadow
        // without a browser running.
        final Intent web = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals("https://shop.example/table", web.getDataString());

        find(first, activity.getString(R.string.furniture_visualize)).performClick();
        assertEquals(9, configuratorOpened(activity));
        // The cart button's label comes from ProjectOpener, and like visualize it opens the
        // configurator on table 9.
        find(second, ProjectOpener.getString(activity, ProjectOpener.StringKey.ADD_TO_CART)).performClick();
        assertEquals(9, configuratorOpened(activity));
    }

    /** On first use visualize asks for the storage permission; once allowed, the configurator opens without a second tap. */
    @Test
    public void visualizeOpensTheConfiguratorOnceThePermissionIsAllowed() {
        fillTableWithModel();
        final CatalogActivity activity = openDatasheet(9);
        find(activity.findViewById(R.id.item_description_details_first_row), activity.getString(R.string.furniture_visualize))
                .performClick();
        // Without the permission, visualize first requests it, and the test waits until the shadow
        // records that request.
        ScreensFixture.idleUntil(() -> shadowOf(activity).getLastRequestedPermission() != null);
        // The shadow records the permission request as a started intent, which is taken here so
        // the configurator intent comes next.
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(activity).getNextStartedActivity().getAction());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        // The result reuses the recorded request code, so the activity matches it to the pending
        // visualize and opens the configurator with no second click.
        activity.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode,
                new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(9, configuratorOpened(activity));
    }

    /** The symbols row's text size is the dimension's pixels (on a dense screen, scaled points would double it). */
    @Test
    @Config(qualifiers = "xhdpi")
    public void theSymbolsRowTakesItsSizeInPixels() {
        final DatabaseCache cache = ScreensFixture.fillCatalog();
        sync(cache, CacheTable.FURNITURES, json("id", 9, "name", "Table", "reference", "TAB", "price", 8, "structure_id", 1,
                "symbols", "ABC", "categories", Collections.singletonList(2.0)));
        final CatalogActivity activity = openDatasheet(9);
        final java.util.ArrayList<View> found = new java.util.ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(found, "ABC", View.FIND_VIEWS_WITH_TEXT);
        // getDimensionPixelOffset truncates to whole pixels, while getTextSize is a float, so a
        // tolerance of half a pixel is allowed.
        assertEquals(activity.getResources().getDimensionPixelOffset(R.dimen.furniture_description_details_item_height),
                ((TextView) found.get(0)).getTextSize(), 0.5f);
    }

    /**
     * Polls until an intent is started and checks that it targets VisualizationActivity. It then
     * returns the furniture id of the first configuration in the STATE_TO_LOAD project.
     * getNextStartedActivity takes the intent it returns, so each call sees only intents started
     * after the previous one. The one-element array lets the lambda store the intent it found.
     */
    private static long configuratorOpened(final CatalogActivity activity) {
        final Intent[] started = new Intent[1];
        ScreensFixture.idleUntil(() -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null);
        assertEquals(VisualizationActivity.class.getName(), started[0].getComponent().getClassName());
        return ((ConfigLoadOptions) started[0].getSerializableExtra("STATE_TO_LOAD")).project.allConfigurations().iterator().next()
                .furniture().id();
    }
}
