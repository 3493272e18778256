/*
 * Gives model-building code one shared entry point for catalog reads. loadForTrend takes the PPOIS
 * cache of the catalog database from CacheContext, casts it to PhotoPointOfInformationTable and
 * returns that table's rows for one trend id.
 */
package com.talrerel.osmose.core.database;

import com.talrerel.osmose.core.cache.CacheContext;
import com.talrerel.osmose.core.cache.sync.DatabaseCache;
import com.talrerel.osmose.core.database.tables.PhotoPointOfInformationTable;
import com.talrerel.osmose.core.model.objects.server.PhotoPointOfInformation;

import java.util.List;

/**
 * Reads catalog rows for the model objects that are built inside a table read.
 */
public final class DatabaseProvider {

    private static final DatabaseProvider INSTANCE = new DatabaseProvider();

    public static DatabaseProvider getInstance() {
        return INSTANCE;
    }

    public List<PhotoPointOfInformation> loadForTrend(long trendId) {
        // The cast holds only while the PPOIS cache is a PhotoPointOfInformationTable; any other
        // table type throws ClassCastException here.
        return ((PhotoPointOfInformationTable) CacheContext.getInstance().catalogDatabase
                .getCache(DatabaseCache.CacheTable.PPOIS)).findByTrendId(trendId);
    }
}
