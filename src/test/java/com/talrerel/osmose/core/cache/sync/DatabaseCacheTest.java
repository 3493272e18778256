package com.talrerel.osmose.core.cache.sync;

import static com.talrerel.osmose.core.cache.CatalogFixture.count;
import static com.talrerel.osmose.core.cache.CatalogFixture.json;
import static com.talrerel.osmose.core.cache.CatalogFixture.sync;
import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.database.sqlite.SQLiteDatabase;

import com.talrerel.osmose.core.cache.CacheContext;
import com.talrerel.osmose.core.cache.CatalogFixture;
import com.talrerel.osmose.core.content.download.DownloadMode;
import com.talrerel.osmose.core.query.RowValues;
import com.talrerel.osmose.core.query.TableData;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DatabaseCacheTest {

    private DatabaseCache cache;

    @Before public void open() {
        cache = CatalogFixture.open();
    }

    private void category(long id) {
        sync(cache, DatabaseCache.CacheTable.CATEGORIES, json("id", id, "name", "Sofas", "catalog_id", 1L));
    }

    private void refreshedDaysAgo(long days) {
        final RowValues row = new RowValues();
        row.put("table_name", "categories");
        row.put("timestamp", System.currentTimeMillis() / 1000L - days * 24L * 3600L);
        DatabaseCache.insertRows(cache, new ArrayList<>(Collections.singletonList(
            new TableData("refresh_dates", new ArrayList<>(Collections.singletonList(row))))));
    }

    @Test public void createsEveryTableResetsRowsAndRecreatesTablesOnUpgradeFromBefore78() {
        for (DatabaseCache.CacheTable table : DatabaseCache.CacheTable.values()) {
            assertEquals(table.name(), 1L, count(cache, "SELECT COUNT(*) FROM sqlite_master WHERE type='table' AND name='"
                + cache.getCache(table).getTableName() + "'"));
        }
        assertEquals(1L, count(cache, "SELECT COUNT(*) FROM sqlite_master WHERE name='refresh_dates'"));

        category(3);
        cache.refresh(error -> { throw new AssertionError(error); });
        assertEquals(0L, count(cache, "SELECT COUNT(*) FROM categories"));

        category(3);
        final String path = cache.getReadableDatabase().getPath();
        cache.close();
        final SQLiteDatabase old = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READWRITE);
        old.setVersion(77);
        old.close();
        cache = new DatabaseCache(RuntimeEnvironment.getApplication());
        CacheContext.initialize(new CacheContext(cache, CacheContext.getInstance().localDatabase));
        assertEquals(0L, count(cache, "SELECT COUNT(*) FROM categories"));
        assertEquals(78L, cache.getReadableDatabase().getVersion());
    }

    @Test public void reportsTheStatusOfTheCacheForADownloadMode() {
        assertEquals(CacheStatus.EMPTY, cache.getStatus(DownloadMode.ALL));
        category(3);
        refreshedDaysAgo(0);
        assertEquals(CacheStatus.OK, cache.getStatus(DownloadMode.ALL));
        assertEquals(3L, count(cache, "SELECT _id FROM categories"));
    }
}
