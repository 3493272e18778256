package com.talrerel.osmose.android.bridge;

import android.content.Context;

import com.talrerel.osmose.core.storage.Databases;

/**
 * Local application database.
 */
public final class LocalDatabase extends AppDatabase {
    private static LocalDatabase instance;

    private LocalDatabase(Context context) {
        super(context, Databases.Type.LOCAL, "local_database.db", 30, true);
    }

    /**
     * If a {@link LocalDatabase} has not been instantiated, then does so with the specified application context.
     * Otherwise, does nothing.
     * @param context {@link Context} to get the globally accessible application context.
     */
    static void initialize(Context context) {
        // Repeat calls are ignored, so the first caller's context is the one used.
        if (instance == null) {
            // Uses the application context so the static instance never holds an activity.
            instance = new LocalDatabase(context.getApplicationContext());
        }
    }
}
