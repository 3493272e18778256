/*
 * Synchronizes one local table with the server and reports the outcome as the Pair produced by
 * DatabaseCache.insertRows. A full download fetches every object. An incremental sync first asks
 * the server which locally held ids to delete, applies those deletions, then fetches the changes
 * since the table's last refresh. In both cases the fetched objects go through
 * table.observeCategories and the refresh date flows through RefreshDatesTransformer. Both result
 * lists are merged into one list, which is inserted on the computation scheduler.
 */
package com.talrerel.osmose.android.api;

import com.google.common.base.Optional;
import com.google.common.collect.Lists;
import com.talrerel.osmose.core.cache.CacheManager;
import com.talrerel.osmose.core.query.TableData;
import com.talrerel.osmose.core.query.ValueMap;
import com.talrerel.osmose.core.query.RefreshDatesTransformer;
import com.talrerel.osmose.core.database.tables.BaseTable;
import com.talrerel.osmose.core.cache.sync.DatabaseCache;
import com.talrerel.osmose.core.cache.sync.ListMergeFunction;
import com.talrerel.osmose.core.database.tables.sync.RemovalCountFunction;
import com.talrerel.osmose.core.cache.sync.SumLongFunction;
import com.talrerel.osmose.core.model.objects.server.Date;
import com.talrerel.osmose.core.model.objects.server.Removable;
import com.talrerel.osmose.core.configurator2.RetryTransformer;
import com.talrerel.osmose.core.util.Pair;

import io.reactivex.BackpressureStrategy;
import io.reactivex.Flowable;
import io.reactivex.FlowableTransformer;
import io.reactivex.Observable;
import io.reactivex.Single;
import io.reactivex.internal.functions.ObjectHelper;
import io.reactivex.schedulers.Schedulers;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

public final class ObjectsLoader {
    public static Single<Pair<Boolean, String>> syncObjects(
        BaseTable table,
        ApiManager.ConnectionMode mode,
        ApiManager.ApiType apiType
    ) {
        Flowable fetchObjects;
        Flowable cacheDateFlow;
        // The full path is taken in CACHED mode or when the table's cache is disabled. The
        // incremental requests always use a DIRECT connection.
        if (mode == ApiManager.ConnectionMode.CACHED || !table.isCacheEnabled()) {
            // Full download of the objects list
            cacheDateFlow = Flowable.just(new Date());
            fetchObjects = ApiRequests.fetchObjects(mode, apiType);
        } else {
            // Incremental sync: removed objects first, then the diff since the last refresh
            Flowable lastRefreshFlow = Flowable.just(Long.valueOf(CacheManager.instance.catalogDatabase.getLastRefreshTimestamp(Optional.of(table.getTableName()))))
                .defaultIfEmpty(Long.valueOf(0L))
                .cache();
            Optional<Date> cachedDate = Date.cachedDate();
            // A Date cached by an earlier sync is reused. Otherwise the server time is fetched
            // lazily through TimeCallable, then converted and cached by CacheDateFunction for the
            // next call.
            if (cachedDate.isPresent()) {
                cacheDateFlow = Flowable.just(cachedDate.get());
            } else {
                cacheDateFlow = Observable.defer(TimeCallable.create(mode)).map(DateMapFunction.getInstance()).toFlowable(BackpressureStrategy.BUFFER).map(CacheDateFunction.getInstance());
            }
            DatabaseCache cache = CacheManager.instance.catalogDatabase;
            String tableName = table.getTableName();
            // emitAllIds emits the table's local ids as lists. Each list is paired with the last
            // refresh timestamp and turned into a not-yet-subscribed request for the ids the
            // server reports as removed; FlowableUnwrapFunction then subscribes to it.
            fetchObjects = Flowable.<List<Long>>create(emitter -> DatabaseCache.emitAllIds(cache, tableName, emitter), BackpressureStrategy.BUFFER)
                .withLatestFrom(lastRefreshFlow, (ids, lastRefresh) -> {
                    long timestamp = (Long) lastRefresh;
                    return ApiManager.getService(ApiManager.ConnectionMode.DIRECT)
                        .flatMapPublisher(service -> ApiRequests.requestObjectsToRemove(apiType, (List<Long>) ids, timestamp, service))
                        .map(ObjectsMapFunction.getInstance())
                        .subscribeOn(Schedulers.io())
                        .retryWhen(new RetryTransformer("Getting objects to remove for " + ApiManager.getName(apiType)));
                })
                .flatMap(FlowableUnwrapFunction.getInstance())
                .concatMapSingle(removedObjects -> {
                    // Server ids arrive as decimals and are narrowed to long, so 42 in the
                    // response becomes 42L.
                    List<BigDecimal> idValues = ((ValueMap) removedObjects).getDecimalList("ids");
                    List<Long> ids = Lists.newArrayList();
                    for (BigDecimal decimal : idValues) {
                        ids.add(Long.valueOf(decimal.longValue()));
                    }
                    Removable removable = new Removable(ids);
                    DatabaseCache removalCache = CacheManager.instance.catalogDatabase;
                    Flowable linkedRemoval = null;
                    if (!table.getTranslations().isEmpty()) {
                        // Tables with translations also delete their linked rows, merged with the
                        // main-table deletion.
                        linkedRemoval = Flowable.<Long>create(emitter -> DatabaseCache.deleteRemovable(removalCache, removable, table, emitter), BackpressureStrategy.BUFFER);
                    }
                    // Flowable.just evaluates table.removeObjects here, when this lambda runs, not
                    // on subscription. onObjectsRemoved likewise runs before either database
                    // deletion is subscribed.
                    Flowable tableRemoval = Flowable.just(table.removeObjects(removable.ids));
                    Flowable removal = linkedRemoval == null
                        ? removalCache.deleteByIds(table.getTableName(), removable.ids)
                        : linkedRemoval.mergeWith(removalCache.deleteByIds(table.getTableName(), removable.ids));
                    table.onObjectsRemoved();
                    // The database deletion counts, or 0 when they emit nothing, are followed by
                    // the count RemovalCountFunction derives from the table result. All are summed
                    // into one total per response: 3 and 2 from the database plus 5 from the table
                    // give 10.
                    return removal.defaultIfEmpty(Long.valueOf(0L)).concatWith(tableRemoval.map(RemovalCountFunction.getInstance()))
                        .reduce(Long.valueOf(0L), SumLongFunction.getInstance());
                })
                .defaultIfEmpty(Long.valueOf(0L))
                .flatMap(removedCount -> lastRefreshFlow)
                .flatMap(lastRefresh -> {
                    long timestamp = (Long) lastRefresh;
                    return ApiManager.getService(ApiManager.ConnectionMode.DIRECT)
                        .flatMapPublisher(service -> ApiRequests.requestDiff(apiType, timestamp, service))
                        .concatMap(DiffItemsFunction.getInstance())
                        .map(DiffValueMapFunction.getInstance())
                        .subscribeOn(Schedulers.io())
                        .retryWhen(new RetryTransformer("Getting objects diff for " + ApiManager.getName(apiType)));
                });
        }
        DatabaseCache cache = CacheManager.instance.catalogDatabase;
        // reduce collects the category rows and refresh-date rows into a single list, so
        // insertRows runs once, only after both merged streams complete.
        return table.observeCategories(fetchObjects)
            .mergeWith(Flowable.fromPublisher(((FlowableTransformer<Date, List<TableData>>) ObjectHelper.requireNonNull(new RefreshDatesTransformer(table.getTableName()),
                "composer is null")).apply(cacheDateFlow)))
            .reduce(Lists.newArrayList(), ListMergeFunction.getInstance())
            .observeOn(Schedulers.computation())
            .map(results -> DatabaseCache.insertRows(cache, (ArrayList) results));
    }
}
