package com.talrerel.osmose.core.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.talrerel.osmose.core.db.SqlExecutor;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * An SQLite database: creates its tables on create, asks the subclass on upgrade, and runs
 * background work on one thread.
 */
public abstract class DatabaseHelper extends SQLiteOpenHelper {

    public final SqlExecutor database;
    public final SqlExecutor executor;
    public final SqlExecutor connection;
    private final ExecutorService background = Executors.newSingleThreadExecutor();

    protected DatabaseHelper(Context context, String name, int version) {
        super(context, name, null, version);
        database = new SqlExecutor(this);
        executor = database;
        connection = database;
    }

    public abstract void createTables();

    /**
     * Returns true when the upgrade dropped the tables, which are then created again.
     */
    public abstract boolean isVersionSupported(int currentVersion, int requestedVersion);

    /** Opens the database, creating or upgrading it first when needed. */
    public final void open() {
        getWritableDatabase();
    }

    public final void execute(Runnable task) {
        background.execute(task);
    }

    @Override
    public void onConfigure(SQLiteDatabase db) {
        db.setForeignKeyConstraintsEnabled(true);
    }

    @Override
    public final void onCreate(SQLiteDatabase db) {
        database.setOpeningDatabase(db);
        try {
            createTables();
        } finally {
            database.setOpeningDatabase(null);
        }
    }

    @Override
    public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        database.setOpeningDatabase(db);
        try {
            if (isVersionSupported(oldVersion, newVersion)) {
                createTables();
            }
        } finally {
            database.setOpeningDatabase(null);
        }
    }
}
