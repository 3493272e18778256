/*
 * Defines the trends table, which holds only an id and a position, and maps incoming data through
 * the shared TrendRowMapper. emitTrends reads every stored row back, builds a Trend for each with
 * data loaded from DatabaseProvider, registers it with CacheContext and pushes it to a
 * FlowableEmitter.
 */
package com.talrerel.osmose.core.database.tables;

import com.google.common.collect.Lists;
import com.talrerel.osmose.core.cache.CacheContext;
import com.talrerel.osmose.core.database.DatabaseProvider;
import com.talrerel.osmose.core.data.QueryResult;
import com.talrerel.osmose.core.query.ColumnTypes;
import com.talrerel.osmose.core.query.SqlBuilder;
import com.talrerel.osmose.core.query.TableData;
import com.talrerel.osmose.core.query.TableUtils;
import com.talrerel.osmose.core.query.ValueMap;
import com.talrerel.osmose.core.cache.sync.DatabaseCache;
import com.talrerel.osmose.core.model.objects.server.Trend;
import com.talrerel.osmose.core.util.Pair;

import io.reactivex.Flowable;
import io.reactivex.FlowableEmitter;

import java.util.List;

public final class TrendTable extends BaseTable {

    public TrendTable(final DatabaseCache databaseCache, final CacheContext.CacheHandle cacheHandle) {
        super(databaseCache, cacheHandle);
    }

    @Override
    public void clear() {
        database.database.execute("CREATE TABLE trends (_id INTEGER PRIMARY KEY,position INTEGER )");
    }

    @Override
    protected void dropTable(final boolean keepCache) {
        TableUtils.dropTable(database.database, "trends", keepCache);
    }

    @Override
    public Flowable<List<TableData>> observeCategories(final Flowable<ValueMap> input) {
        return input.map(TrendRowMapper.getInstance());
    }

    @Override
    public String getTableName() {
        return "trends";
    }

    @Override
    public List<Pair<String, String>> getTranslations() {
        return Lists.newArrayList();
    }

    // Emits every stored trend, stopping early once the emitter is cancelled.
    public static void emitTrends(final TrendTable table, final FlowableEmitter emitter) {
        // The query runs before the try block, so an exception from it reaches the caller directly
        // instead of emitter.onError, and there is no cursor yet to close.
        final QueryResult cursor = table.database.database.query(SqlBuilder.create(50)
                .select("trends", false)
                .from("trends").toString(),
            ColumnTypes.ColumnType.LONG,
            ColumnTypes.ColumnType.LONG);
        try {
            // Cancellation is checked before each row is read, so no further rows are loaded or
            // registered once downstream cancels.
            while (!emitter.isCancelled() && cursor.moveToNext()) {
                final long id = cursor.getLong(0);
                final long position = cursor.getLong(1);
                // Each trend triggers its own DatabaseProvider lookup, and the trend is registered
                // with CacheContext before it is emitted.
                final Trend trend = new Trend(id, position, DatabaseProvider.getInstance().loadForTrend(id));
                CacheContext.getInstance().register(trend);
                emitter.onNext(trend);
            }
            // Completion is signalled only while still subscribed; a cancelled emitter receives
            // neither more items nor onComplete.
            if (!emitter.isCancelled()) {
                emitter.onComplete();
            }
        } catch (Exception e) {
            // Any failure while reading rows, building trends or emitting ends the stream through
            // onError. The finally block still closes the cursor on this path and on every other
            // path.
            emitter.onError(e);
            return;
        } finally {
            cursor.close();
        }
    }
}
