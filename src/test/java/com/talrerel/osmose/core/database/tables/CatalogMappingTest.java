/*
 * Checks that server JSON for each family of catalog tables is written as the expected rows. Each
 * test opens a fresh cache through CatalogFixture, syncs or maps JSON built with json() and
 * object(), and reads the rows back. text() returns a single string made by SQL concatenation, and
 * count() returns row counts. The tests run under a plain Application, and several cover defaults
 * and edge cases: a document type that is skipped, a refused server version, and a company with no
 * visualization mode.
 */
package com.talrerel.osmose.core.database.tables;

import static com.talrerel.osmose.core.cache.CatalogFixture.count;
import static com.talrerel.osmose.core.cache.CatalogFixture.json;
import static com.talrerel.osmose.core.cache.CatalogFixture.map;
import static com.talrerel.osmose.core.cache.CatalogFixture.object;
import static com.talrerel.osmose.core.cache.CatalogFixture.sync;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;

import com.talrerel.osmose.core.cache.CatalogFixture;
import com.talrerel.osmose.core.cache.sync.DatabaseCache;
import com.talrerel.osmose.core.cache.sync.DatabaseCache.CacheTable;
import com.talrerel.osmose.core.model.exceptions.BadVersionException;
import com.talrerel.osmose.core.query.TableData;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** Server JSON mapped to the rows of each table family, synced and read back. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CatalogMappingTest {

    /**
     * Opened anew before each test, so the tests share no rows.
     */
    private DatabaseCache cache;

    @Before public void open() {
        cache = CatalogFixture.open();
    }

    /**
     * Returns the first column of the first row of the query as a string. The cursor is closed in
     * finally even if reading fails.
     */
    private String text(String sql) {
        final android.database.Cursor cursor = cache.getReadableDatabase().rawQuery(sql, null);
        try {
            cursor.moveToNext();
            return cursor.getString(0);
        } finally {
            cursor.close();
        }
    }

    @Test public void categoriesKeepTheirTreeAndFlags() {
        sync(cache, CacheTable.CATEGORIES, json("id", 2, "parent_id", 1, "name", "Beds", "has_furnitures", true,
            "catalog_id", 1, "children_order", "name_desc"));
        // The boolean has_furnitures is read back as 1.
        assertEquals("Beds|1|1|name_desc", text("SELECT name || '|' || parent_id || '|' || has_furnitures || '|' || children_order FROM categories"));
    }

    @Test public void furnituresGiveTheirCategoryLinksAndAccessoryRelationshipsAndVariantsTheirLinks() {
        // map() returns the rows a sync would write, one TableData per table. The two category ids
        // give two category_links rows, and the single accessory link gives one
        // accessory_relationships row.
        final List<TableData> tables = map(cache, CacheTable.FURNITURES, json("id", 7, "name", "Sofa", "price", 10,
            "categories", Arrays.asList(1.0, 2.0),
            "accessory_links", Collections.singletonList(object("accessory_id", 30))));
        assertEquals("furnitures category_links accessory_relationships",
            tables.get(0).tableName + " " + tables.get(1).tableName + " " + tables.get(2).tableName);
        assertEquals(2, tables.get(1).rows.size());
        assertEquals(1, tables.get(2).rows.size());
        sync(cache, CacheTable.FURNITURE_VARIANT_LINKS, json("id", 1, "furniture_id", 7, "furniture_variant_id", 70, "is_default", true));
        sync(cache, CacheTable.FURNITURE_VARIANTS, json("id", 70, "name", "Oak", "reference", "OAK"));
        // The cross join reads back a single row because each of the two tables holds one row.
        assertEquals("70|1|OAK", text("SELECT variant_id || '|' || is_default || '|' || reference FROM furniture_variants_link, furniture_variants"));
    }

    @Test public void themesShadesAndTheirLinks() {
        sync(cache, CacheTable.THEMES, json("id", 4, "name", "Nordic", "price", 5, "is_default", true, "dressing_id", 9));
        sync(cache, CacheTable.THEME_LINKS, json("id", 1, "theme_id", 4, "zone_id", 2, "shade_id", 3));
        sync(cache, CacheTable.SHADES, json("id", 3, "name", "Blue", "price", 2.5, "catalog_id", 1, "reference", "B"));
        // The theme reaches its shade through the theme_links row, which holds zone 2.
        assertEquals("Nordic|2|Blue", text("SELECT themes.name || '|' || zone_id || '|' || shades.name"
            + " FROM themes JOIN theme_links ON theme_id = themes._id JOIN shades ON shades._id = shade_id"));
    }

    @Test public void optionsAndOptionItems() {
        sync(cache, CacheTable.OPTION_ITEM, json("id", 5, "link_type", "furniture", "item_reference", "SOFA"));
        sync(cache, CacheTable.OPTION, json("id", 6, "option_item_id", "5", "c_string_1", "red", "price", 3));
        // The option's option_item_id is sent as the string "5" and still joins option_items row
        // 5; the price 3 reads back as "3.0".
        assertEquals("furniture|SOFA|red|3.0", text("SELECT link_type || '|' || item_reference || '|' || c_string_1 || '|' || options.price"
            + " FROM option_items JOIN options ON option_item_id = option_items._id"));
    }

    @Test public void documentsStartNotDownloadedAndUnknownTypesAreSkipped() {
        // Only the "model" document is kept and the "sound" one is skipped, so the count is 1. The
        // kept row starts with downloaded 0 and a directory that is not empty.
        sync(cache, CacheTable.DOCUMENTS,
            json("id", 1, "type", "model", "fileable_type", "furniture", "fileable_id", 7, "file_url", "http://h/p.jpg", "file_size", 10),
            json("id", 2, "type", "sound", "fileable_type", "furniture", "fileable_id", 7));
        assertEquals(1L, count(cache, "SELECT COUNT(*) FROM documents"));
        assertEquals("model|furniture|0", text("SELECT file_type || '|' || fileable_type || '|' || downloaded FROM documents"));
        assertTrue(text("SELECT directory FROM documents").length() > 0);
    }

    @Test public void homePagesTheirShortcutsTrendsAndPointsOfInformation() {
        // The nested shortcut gives one homepage_shortcuts row, and the two internal_pois entries
        // give two link rows for POI 4.
        sync(cache, CacheTable.HOMEPAGES, json("id", 1, "position", 0, "name", "Home",
            "shortcuts", Collections.singletonList(object("id", 2, "title", "Beds", "category_id", 2))));
        sync(cache, CacheTable.TRENDS, json("id", 3, "position", 1));
        sync(cache, CacheTable.POIS, json("id", 4, "name", "Seat", "catalog_id", 1, "internal_pois", Arrays.asList("a", "b")));
        assertEquals(1L, count(cache, "SELECT COUNT(*) FROM homepage_shortcuts"));
        assertEquals(1L, count(cache, "SELECT COUNT(*) FROM trends"));
        assertEquals(2L, count(cache, "SELECT COUNT(*) FROM point_of_information_links WHERE poi_id = 4"));
    }

    @Test public void theVersionRowTakesTheFlagDefaultsAndOnlyVersion4IsRead() {
        try {
            // Version 3 is refused with a BadVersionException carrying the server's
            // error_message_for_version.
            sync(cache, CacheTable.VERSION, json("version", 3, "error_message_for_version", "Update the app"));
            fail();
        } catch (BadVersionException e) {
            assertEquals("Update the app", e.getMessage());
        }
        sync(cache, CacheTable.VERSION, json("version", 4, "multimeuble", true));
        // Version 4 is stored with display_cart 1 and projects 0, neither of which is in the JSON,
        // and multimeuble 1, which is.
        assertEquals("1|1|0", text("SELECT display_cart || '|' || multimeuble || '|' || projects FROM version"));
    }

    @Test public void aCompanyWithoutVisualizationModeIsKept() {
        sync(cache, CacheTable.COMPANIES, json("id", 1, "display_price", true));
        // A company without visualization_mode is still stored, with a NULL mode and display_price
        // 1.
        assertEquals(1L, count(cache, "SELECT COUNT(*) FROM companies WHERE visualization_mode IS NULL AND display_price = 1"));
    }
}
