package com.talrerel.osmose.core.cache;

import com.talrerel.osmose.core.cache.sync.DatabaseCache;
import com.talrerel.osmose.core.database.DatabaseConfig;
import com.talrerel.osmose.core.db.capture.DatabaseHelper;
import com.talrerel.osmose.core.storage.Databases;

/**
 * The app's databases, as the platform opened them, with the platform's cache settings applied:
 * what CacheContext is built from.
 */
public final class CacheManager {

    public static CacheManager instance;

    public final DatabaseCache catalogDatabase;
    public final DatabaseHelper localDatabase;

    public CacheManager(CachePlugin plugin) {
        catalogDatabase = Databases.get(Databases.Type.CATALOG_CACHE);
        localDatabase = Databases.get(Databases.Type.LOCAL);
        DatabaseConfig.current = new DatabaseConfig(new DatabaseConfig.CacheLifespan(
                plugin.getDaysBeforeOutdated(),
                DatabaseConfig.current.cacheLifespan.recommendedDays()));
    }
}
