/*
 * Converts a settings answer into a flat, insertion-ordered map from AppSettings keys to values,
 * with one shared instance used as a reactive mapping step. Each catalog in the answer's
 * "catalogs" list yields up to two entries, each keyed by a prefix followed by the catalog id.
 * SettingsStoreFunction takes a map of this shape and writes it out.
 */
package com.talrerel.osmose.android.api;

import com.talrerel.osmose.android.util.AppSettings;
import com.talrerel.osmose.core.query.ValueMap;

import io.reactivex.functions.Function;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Turns the settings answer {"catalogs": [{"id", "price_coefficient", "default_currency"}]} into
 * the app settings it sets: each catalog's price coefficient (float) and default currency flag.
 */
public final class SettingsMapFunction implements Function<Map, Map<String, Object>> {
    private static final SettingsMapFunction INSTANCE = new SettingsMapFunction();

    private SettingsMapFunction() {
    }

    public static SettingsMapFunction getInstance() {
        return INSTANCE;
    }

    @Override
    public Map<String, Object> apply(Map answer) {
        final Map<String, Object> settings = new LinkedHashMap<>();
        // The outer ValueMap is built with number conversion on, and each per-catalog ValueMap
        // with it off.
        final List<Map<String, Object>> catalogs = new ValueMap(answer, true).getMapList("catalogs");
        for (Map<String, Object> values : catalogs) {
            final ValueMap catalog = new ValueMap(values, false);
            // A catalog without an id keys its entries with 0, as in CATALOG_PRICE_COEFFICIENT +
            // 0.
            final long id = catalog.getLongOr("id", 0L);
            final Double coefficient = catalog.getDoubleOrNull("price_coefficient");
            if (coefficient != null) {
                // The coefficient is stored as a float, so a price_coefficient of 1.25 becomes the
                // entry prefix+id → 1.25f.
                settings.put(AppSettings.CATALOG_PRICE_COEFFICIENT + id, coefficient.floatValue());
            }
            // Presence is checked on the raw map, so a catalog that names default_currency with
            // any value still yields a flag, read with false as its default.
            if (values.containsKey("default_currency")) {
                settings.put(AppSettings.CATALOG_DEFAULT_CURRENCY + id, catalog.getBoolean("default_currency", false));
            }
        }
        return settings;
    }
}
