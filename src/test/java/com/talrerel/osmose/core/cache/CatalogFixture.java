/*
 * Shared setup for the catalog cache tests. open must run first in each test. It prepares the
 * model, creates and registers the catalog cache and the local database, and initialises
 * CacheContext so its accessors find this cache. json and object build the input objects. sync
 * turns them into table rows and stores them. count reads one number back with raw SQL.
 */
package com.talrerel.osmose.core.cache;

import com.talrerel.osmose.core.cache.sync.CacheLoader;
import com.talrerel.osmose.core.cache.sync.DatabaseCache;
import com.talrerel.osmose.core.db.capture.DatabaseHelper;
import com.talrerel.osmose.core.model.ModelFixture;
import com.talrerel.osmose.core.query.TableData;
import com.talrerel.osmose.core.query.ValueMap;
import com.talrerel.osmose.core.storage.Databases;

import org.robolectric.RuntimeEnvironment;

import io.reactivex.Flowable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Opens the app's catalog cache on Robolectric's SQLite, with the model's test host, and syncs JSON objects into it the way a
 * download does: each object through its table's mapper, then DatabaseCache.insertRows.
 */
public final class CatalogFixture {

    private CatalogFixture() {
    }

    public static DatabaseCache open() {
        ModelFixture.initModel(RuntimeEnvironment.getApplication().getFilesDir());
        // Version 78 here is the version that DatabaseCacheTest's upgrade check expects after
        // reopening.
        final DatabaseCache cache = new DatabaseCache(RuntimeEnvironment.getApplication(), "catalog_cache.db", 78);
        Databases.register(Databases.Type.CATALOG_CACHE, cache);
        Databases.register(Databases.Type.LOCAL, new DatabaseHelper(RuntimeEnvironment.getApplication(), "local_database.db", 30));
        // CacheContext is initialised only after both databases are registered.
        CacheContext.initialize(new CacheManager(() -> 30L));
        // Opens the database at once, so its tables exist before the first sync.
        cache.getWritableDatabase();
        return cache;
    }

    /** A JSON object from key/value pairs; numbers become doubles, as a JSON parser gives them. */
    public static ValueMap json(Object... keysAndValues) {
        // The returned map has its numbers already turned into doubles by object.
        return new ValueMap(object(keysAndValues), true);
    }

    public static Map<String, Object> object(Object... keysAndValues) {
        final Map<String, Object> map = new HashMap<>();
        // Reads the arguments as key/value pairs. An odd count fails at i + 1, and a non-String
        // key fails the cast. A repeated key keeps the later value. Only direct Number values are
        // converted, for example 60 becomes 60.0. Numbers inside lists are left as they are, which
        // is why callers write lists such as Arrays.asList(2.0).
        for (int i = 0; i < keysAndValues.length; i += 2) {
            final Object value = keysAndValues[i + 1];
            map.put((String) keysAndValues[i], value instanceof Number ? ((Number) value).doubleValue() : value);
        }
        return map;
    }

    public static List<TableData> map(DatabaseCache cache, DatabaseCache.CacheTable table, ValueMap... objects) {
        final CacheLoader loader = cache.getCache(table);
        final ArrayList<TableData> rows = new ArrayList<>();
        // Each object can yield rows for several tables, so the lists are flattened into one.
        for (List<TableData> tables : loader.observeCategories(Flowable.fromArray(objects)).toList().blockingGet()) {
            rows.addAll(tables);
        }
        return rows;
    }

    public static void sync(DatabaseCache cache, DatabaseCache.CacheTable table, ValueMap... objects) {
        // insertRows is given an ArrayList, so the rows are copied into one.
        DatabaseCache.insertRows(cache, new ArrayList<>(map(cache, table, objects)));
    }

    public static long count(DatabaseCache cache, String sql) {
        final android.database.Cursor cursor = cache.getReadableDatabase().rawQuery(sql, null);
        try {
            // The result of moveToNext is not checked; the query must return at least one row.
            // Only the first column of the first row is read, so a query such as "SELECT _id ..."
            // reads a single id as well as a count.
            cursor.moveToNext();
            return cursor.getLong(0);
        } finally {
            cursor.close();
        }
    }
}
