/*
 * Tests DatabaseCache's schema, its reset and upgrade paths, and the status it reports for a
 * download mode. Every test starts from CatalogFixture.open. category syncs one category row.
 * refreshedDaysAgo writes the refresh_dates row for categories directly. The status checks use
 * both, together with synced documents and their download marks.
 */
package com.talrerel.osmose.core.cache.sync;

import static com.talrerel.osmose.core.cache.CatalogFixture.count;
import static com.talrerel.osmose.core.cache.CatalogFixture.json;
import static com.talrerel.osmose.core.cache.CatalogFixture.sync;
import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.database.sqlite.SQLiteDatabase;

import com.talrerel.osmose.core.cache.CacheContext;
import com.talrerel.osmose.core.cache.CacheManager;
import com.talrerel.osmose.core.storage.Databases;
import com.talrerel.osmose.core.cache.CatalogFixture;
import com.talrerel.osmose.core.content.download.DownloadMode;
import com.talrerel.osmose.core.files.FileDescriptor;
import com.talrerel.osmose.core.util.Pair;

import io.reactivex.Flowable;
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
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DatabaseCacheTest {

    /**
     * Reassigned when the upgrade test reopens the cache.
     */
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
        // Timestamps are stored in seconds. For example, 10 days back is now - 10 * 86400 = now -
        // 864000.
        row.put("timestamp", System.currentTimeMillis() / 1000L - days * 24L * 3600L);
        DatabaseCache.insertRows(cache, new ArrayList<>(Collections.singletonList(
            new TableData("refresh_dates", new ArrayList<>(Collections.singletonList(row))))));
    }

    @Test public void createsEveryTableResetsRowsAndRecreatesTablesOnUpgradeFromBefore78() {
        // Each CacheTable must have its own table in sqlite_master; the message names the table
        // that is missing.
        for (DatabaseCache.CacheTable table : DatabaseCache.CacheTable.values()) {
            assertEquals(table.name(), 1L, count(cache, "SELECT COUNT(*) FROM sqlite_master WHERE type='table' AND name='"
                + cache.getCache(table).getTableName() + "'"));
        }
        assertEquals(1L, count(cache, "SELECT COUNT(*) FROM sqlite_master WHERE name='refresh_dates'"));

        category(3);
        // Any error reported by refresh fails the test. Afterwards the category row is gone.
        cache.refresh(error -> { throw new AssertionError(error); });
        assertEquals(0L, count(cache, "SELECT COUNT(*) FROM categories"));

        // A row is inserted before the version is rolled back, so the upgrade can be seen clearing
        // it.
        category(3);
        final String path = cache.getReadableDatabase().getPath();
        cache.close();
        final SQLiteDatabase old = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READWRITE);
        // The stored version is set to 77 with the helper closed, so the next open with 78 runs
        // the upgrade path.
        old.setVersion(77);
        old.close();
        cache = new DatabaseCache(RuntimeEnvironment.getApplication(), "catalog_cache.db", 78);
        // The new instance is registered again, and CacheContext is reinitialised so later lookups
        // reach it and not the closed one.
        Databases.register(Databases.Type.CATALOG_CACHE, cache);
        CacheContext.initialize(new CacheManager(() -> 30L));
        // The upgrade recreates the tables: the row is gone and the stored version is 78.
        assertEquals(0L, count(cache, "SELECT COUNT(*) FROM categories"));
        assertEquals(78L, cache.getReadableDatabase().getVersion());
    }

    @Test public void reportsTheStatusOfTheCacheForADownloadMode() {
        assertEquals(CacheStatus.EMPTY, cache.getStatus(DownloadMode.ALL));
        category(3);
        refreshedDaysAgo(0);
        // A category row and a refresh date from today give OK.
        assertEquals(CacheStatus.OK, cache.getStatus(DownloadMode.ALL));
        // count reads the single row's _id here, not a count.
        assertEquals(3L, count(cache, "SELECT _id FROM categories"));
    }

    @Test public void filesLeftToDownloadComeBeforeTheAgeOfTheCache() {
        category(3);
        refreshedDaysAgo(10);
        // The ttf document belongs to the catalog and is 40 long. The photo belongs to a furniture
        // and is 2 long.
        sync(cache, DatabaseCache.CacheTable.DOCUMENTS,
            json("id", 1, "type", "ttf", "fileable_type", "catalog", "fileable_id", 1, "file_url", "http://h/f.ttf", "file_size", 40),
            json("id", 2, "type", "photo", "fileable_type", "furniture", "fileable_id", 7, "file_url", "http://h/p.jpg", "file_size", 2));
        // In REQUIRED mode the ttf is still to download, and that outranks the 10-day-old refresh.
        assertEquals(CacheStatus.FILES_TO_DOWNLOAD, cache.getStatus(DownloadMode.REQUIRED));
        final Pair<Long, Flowable<FileDescriptor>> stream = CacheContext.documentCache().streamDocuments(DownloadMode.REQUIRED);
        final List<FileDescriptor> files = stream.second.toList().blockingGet();
        // The pair gives the total size first (40, the ttf alone) and the file stream second. The
        // photo is not required, so only one file is streamed.
        assertEquals(Long.valueOf(40), stream.first);
        assertEquals(1, files.size());

        cache.cameraDao().markDownloaded(files.get(0).id);
        // With nothing required left, the old refresh makes REQUIRED report OUTDATED. ALL still
        // has the photo to download.
        assertEquals(CacheStatus.OUTDATED, cache.getStatus(DownloadMode.REQUIRED));
        assertEquals(CacheStatus.FILES_TO_DOWNLOAD, cache.getStatus(DownloadMode.ALL));
        cache.cameraDao().markDownloaded(2);
        // Once the photo is marked too, ALL reports REFRESH_RECOMMANDED.
        assertEquals(CacheStatus.REFRESH_RECOMMANDED, cache.getStatus(DownloadMode.ALL));
    }
}
