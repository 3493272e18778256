package com.talrerel.osmose.android.activities;

import static com.talrerel.osmose.core.cache.CatalogFixture.json;
import static com.talrerel.osmose.core.cache.CatalogFixture.object;
import static com.talrerel.osmose.core.cache.CatalogFixture.sync;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;

import com.talrerel.osmose.android.util.Bookmarks;
import com.talrerel.osmose.core.cache.CacheContext;
import com.talrerel.osmose.core.cache.sync.DatabaseCache;
import com.talrerel.osmose.core.cache.sync.DatabaseCache.CacheTable;

import org.robolectric.Shadows;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * A small catalog synced into the app's catalog cache, the way a download stores it: a catalog
 * "Main" with a category Living (children Sofas with two sofas, 200 and 80 wide, Beds), a home page with a shortcut
 * to Sofas, a trend with a point of interest on the sofa (both with their photo), and two reviews of
 * the sofa.
 */
public final class ScreensFixture {

    private ScreensFixture() {
    }

    /** The app keeps its cache between tests (it is set up once a process): start empty. */
    public static DatabaseCache emptyCatalog() {
        final DatabaseCache cache = CacheContext.getInstance().catalogDatabase;
        final SQLiteDatabase database = cache.getWritableDatabase();
        final List<String> tables = new ArrayList<>();
        try (Cursor cursor = database.rawQuery("SELECT name FROM sqlite_master WHERE type = 'table'", null)) {
            while (cursor.moveToNext()) {
                tables.add(cursor.getString(0));
            }
        }
        for (final String table : tables) {
            if (!table.startsWith("android_") && !table.startsWith("sqlite_")) {
                database.delete(table, null, null);
            }
        }
        CacheContext.documentCache().reset();
        CacheContext.catalogs().reset();
        CacheContext.getInstance().furnitureLoader().clear();
        return cache;
    }

    public static DatabaseCache fillCatalog() {
        final DatabaseCache cache = emptyCatalog();
        sync(cache, CacheTable.VERSION, json("version", 4, "display_cart", true, "display_primary_button", true, "display_secondary_button", true));
        sync(cache, CacheTable.COMPANIES, json("id", 1, "visualization_mode", "3D", "display_price", true));
        sync(cache, CacheTable.CATALOGS, json("id", 1, "name", "Main", "currency", "EUR", "company_id", 1, "x", "Width",
                "furniture_description_tabs", Arrays.asList("details", "more_details", "presentation", "album", "reviews")));
        sync(cache, CacheTable.CATEGORIES,
                json("id", 1, "parent_id", -1, "name", "Living", "catalog_id", 1),
                json("id", 2, "parent_id", 1, "name", "Sofas", "catalog_id", 1, "has_furnitures", true),
                json("id", 3, "parent_id", 1, "name", "Beds", "catalog_id", 1));
        sync(cache, CacheTable.FURNITURES,
                json("id", 7, "name", "Sofa", "reference", "SOFA", "price", 10, "structure_id", 1, "x", 200,
                        "categories", Collections.singletonList(2.0)),
                json("id", 8, "name", "Armchair", "reference", "ARM", "price", 5, "structure_id", 1, "x", 80,
                        "categories", Collections.singletonList(2.0)));
        sync(cache, CacheTable.COMMENTS,
                json("id", 1, "furniture_id", 7, "author", "Ann", "rating", 2, "text", "Too soft"),
                json("id", 2, "furniture_id", 7, "author", "Bob", "rating", 5, "text", "Great"));
        sync(cache, CacheTable.HOMEPAGES, json("id", 1, "position", 0, "name", "Welcome",
                "shortcuts", Collections.singletonList(object("id", 2, "title", "Sofas", "subtitle", "Our sofas",
                        "homepage_id", 1, "category_id", 2))));
        sync(cache, CacheTable.TRENDS, json("id", 3, "position", 1));
        sync(cache, CacheTable.DOCUMENTS,
                json("id", 9, "type", "photo", "fileable_type", "homepage", "fileable_id", 1, "file_url", "http://h/home.jpg"),
                json("id", 10, "type", "photo", "fileable_type", "trend", "fileable_id", 3, "file_url", "http://h/trend.jpg"));
        sync(cache, CacheTable.PPOIS, json("id", 5, "x", 10, "y", 20, "furniture_id", 7, "trend_id", 3));
        // Bookmarks live in the app's settings, also kept between tests.
        Bookmarks.setBookmarked(false, CacheContext.getInstance().furnitureLoader().findById(7),
                CacheContext.getInstance().furnitureLoader().findById(8));
        return cache;
    }

    /** Runs the main thread's pending work until the condition holds (loads run on background threads). */
    public static void idleUntil(final java.util.function.BooleanSupplier condition) {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            idle();
            try {
                Thread.sleep(20);
            } catch (final InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        idle();
    }

    /** Runs what the main thread has pending (posted updates, fragment transactions). */
    public static void idle() {
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }
}
