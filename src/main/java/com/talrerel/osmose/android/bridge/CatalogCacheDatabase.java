package com.talrerel.osmose.android.bridge;

import android.content.Context;

import com.talrerel.osmose.core.storage.Databases;

/**
 * Catalog cache database.
 */
public final class CatalogCacheDatabase extends AppDatabase {
    private static CatalogCacheDatabase instance;
    private CatalogCacheDatabase(Context context) {
        super(context, Databases.Type.CATALOG_CACHE, "catalog_cache.db", 78, false);
    }

    /**
     * Initializes {@link CatalogCacheDatabase} if necessary with the parameter application {@link Context}.
     * If a {@link CatalogCacheDatabase} has already been instantiated, does nothing.
     *
     * @param context {@link Context} to get the globally accessible application context.
     */
    public static void initialize(Context context) {
        // Later calls do nothing, even with a different context, so the first caller's context
        // decides.
        if (instance == null) {
            // Only the application context is stored, so the static field never pins an activity.
            instance = new CatalogCacheDatabase(context.getApplicationContext());
        }
    }
}
