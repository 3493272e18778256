package com.talrerel.osmose.core.db.capture;

import android.content.Context;


/**
 * The user's own database: creates and registers its tables (saved configurations, projects, local
 * tags, captures).
 */
public final class DatabaseHelper extends com.talrerel.osmose.core.database.DatabaseHelper {

    public final ConfigurationTable configurationTable;
    public final LocalTagTable localTagTable;
    public final ProjectTable projectTable;
    public final CaptureDao captureDao;

    public DatabaseHelper(final Context context, final String fileName, final int version) {
        super(context, fileName, version);
        configurationTable = new ConfigurationTable(this, null);
        localTagTable = new LocalTagTable(this, null);
        projectTable = new ProjectTable(this, null);
        captureDao = new CaptureDao(this, null);
    }

    /** The configurations go first: the other tables' keys point to them. */
    @Override
    public void createTables() {
        configurationTable.createTables();
        projectTable.createTables();
        localTagTable.createTables();
        captureDao.createTables();
    }

    /** No version of this database has been replaced yet. */
    @Override
    public boolean isVersionSupported(final int currentVersion, final int requestedVersion) {
        return false;
    }
}
