/*
 * Tests DatabaseCache's static insert and delete helpers on raw category_links rows and on synced
 * furnitures. links builds rows directly, so insertRows can be checked on large or faulty input
 * without going through a mapper. Results come back as a success flag with a message, or as a
 * stream of deleted counts.
 */
package com.talrerel.osmose.core.cache.sync;

import static com.talrerel.osmose.core.cache.CatalogFixture.count;
import static com.talrerel.osmose.core.cache.CatalogFixture.json;
import static com.talrerel.osmose.core.cache.CatalogFixture.sync;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Application;

import com.talrerel.osmose.core.cache.CatalogFixture;
import com.talrerel.osmose.core.model.objects.server.Removable;
import com.talrerel.osmose.core.query.RowValues;
import com.talrerel.osmose.core.query.TableData;
import com.talrerel.osmose.core.util.Pair;

import io.reactivex.BackpressureStrategy;
import io.reactivex.Flowable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SyncHelpersTest {

    private DatabaseCache cache;

    @Before public void open() {
        cache = CatalogFixture.open();
    }

    /**
     * Ids run from first to last inclusive, so links(4, 6) gives three rows. Every row is in
     * category 1 and uses its own id as furniture_id.
     */
    private static ArrayList<TableData> links(long first, long last) {
        final List<RowValues> rows = new ArrayList<>();
        for (long id = first; id <= last; id++) {
            final RowValues row = new RowValues();
            row.put("_id", id);
            row.put("category_id", 1L);
            row.put("furniture_id", id);
            rows.add(row);
        }
        return new ArrayList<>(Collections.singletonList(new TableData("category_links", rows)));
    }

    @Test public void insertsRowsPastEachCommitAndDeletesByIdsInChunksOf700() {
        assertEquals(new Pair<>(true, "Successfully inserted !"), DatabaseCache.insertRows(cache, links(1, 3200)));
        assertEquals(3200L, count(cache, "SELECT COUNT(*) FROM category_links"));

        final List<Long> ids = new ArrayList<>();
        for (long id = 1; id <= 1500; id++) ids.add(id);
        // Deleting 1500 ids emits one count per chunk: 700 + 700 + 100 = 1500.
        assertEquals(Arrays.asList(700L, 700L, 100L), cache.deleteByIds("category_links", ids).toList().blockingGet());
        // What remains is 3200 - 1500 = 1700 rows.
        assertEquals(1700L, count(cache, "SELECT COUNT(*) FROM category_links"));
    }

    @Test public void aFailedInsertIsReportedAndLaterRowsStillGoIn() {
        DatabaseCache.insertRows(cache, links(5, 5));
        // A row the table can't take (a column it lacks); the row of an existing id replaces it.
        final ArrayList<TableData> rows = links(4, 6);
        // The extra column is put on the first row, id 4.
        rows.get(0).rows.get(0).put("no_such_column", 1L);
        final Pair<Boolean, String> result = DatabaseCache.insertRows(cache, rows);
        assertFalse(result.first);
        assertEquals("Error during row insertion !", result.second);
        // Rows 5 and 6 are present and row 4 is not, giving 2.
        assertEquals(2L, count(cache, "SELECT COUNT(*) FROM category_links"));
    }

    @Test public void deletesTheRowsThatReferToRemovedIds() {
        // Furniture 7 is in categories 1 and 2, and furniture 8 is in category 1. This leaves
        // three category_links rows.
        sync(cache, DatabaseCache.CacheTable.FURNITURES,
            json("id", 7, "name", "Sofa", "price", 10, "categories", Arrays.asList(1.0, 2.0)),
            json("id", 8, "name", "Bed", "price", 20, "categories", Collections.singletonList(1.0)));
        final CacheLoader furnitures = cache.getCache(DatabaseCache.CacheTable.FURNITURES);
        final List<Long> deleted = Flowable.<Long>create(emitter -> DatabaseCache.deleteRemovable(cache,
            new Removable(Collections.singletonList(7L)), furnitures, emitter), BackpressureStrategy.BUFFER)
            .toList().blockingGet();
        // One count is emitted per step. The 2 matches furniture 7's two category links.
        assertEquals(Arrays.asList(2L, 0L), deleted);
        assertEquals(1L, count(cache, "SELECT COUNT(*) FROM category_links"));
        // The remaining link belongs to furniture 8.
        assertEquals(8L, count(cache, "SELECT furniture_id FROM category_links"));
    }
}
