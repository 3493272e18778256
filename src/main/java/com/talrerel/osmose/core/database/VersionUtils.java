package com.talrerel.osmose.core.database;

import com.talrerel.osmose.core.cache.CacheContext;
import com.talrerel.osmose.core.data.QueryResult;

/**
 * The settings the server's version row gives the app.
 */
public final class VersionUtils {

    public static final VersionUtils instance = new VersionUtils();

    public final VersionSettings settings = new VersionSettings();

    private VersionUtils() {
    }

    public static final class VersionSettings {

        /** The stored version row's settings; all off when there is none. */
        public Settings current() {
            final QueryResult row = CacheContext.getInstance().catalogDatabase.dimensionDao().selectAll();
            try {
                return new Settings(row.moveToNext() && row.getBoolean(16));
            } finally {
                row.close();
            }
        }

        /** Whether the server sent a version this app reads: only those are stored. */
        public boolean isAllowed() {
            final QueryResult row = CacheContext.getInstance().catalogDatabase.dimensionDao().selectAll();
            try {
                return row.moveToNext();
            } finally {
                row.close();
            }
        }
    }

    public static final class Settings {
        public final boolean enableMultimeuble;

        Settings(boolean enableMultimeuble) {
            this.enableMultimeuble = enableMultimeuble;
        }
    }
}
