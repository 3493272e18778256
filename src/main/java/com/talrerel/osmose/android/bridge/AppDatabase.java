package com.talrerel.osmose.android.bridge;

import android.content.Context;

import com.talrerel.osmose.core.cache.sync.DatabaseCache;
import com.talrerel.osmose.core.db.capture.DatabaseHelper;
import com.talrerel.osmose.core.storage.Databases;

/**
 * A database of the app, opened with its file name and version and registered under its type:
 * the user's own data when userData is true, else the catalog cache.
 */
abstract class AppDatabase {

    protected AppDatabase(Context context, Databases.Type type, String fileName, int version,
            boolean userData) {
        Databases.register(type, userData
                ? new DatabaseHelper(context, fileName, version)
                : new DatabaseCache(context, fileName, version));
    }
}
