package com.talrerel.osmose.core.db.capture;

import android.content.Context;

import com.talrerel.osmose.core.database.DatabaseHelper;

/**
 * The user's own database: projects and their tags.
 */
public final class LocalDatabase extends DatabaseHelper {

    public final LocalTagTable localTagTable;

    public LocalDatabase(final Context context) {
        super(context, "local.db", 1);
        localTagTable = new LocalTagTable(this, null);
    }

    @Override
    public void createTables() {
        localTagTable.createTables();
    }

    /** No version of this database has been replaced yet. */
    @Override
    public boolean isVersionSupported(final int currentVersion, final int requestedVersion) {
        return false;
    }
}
