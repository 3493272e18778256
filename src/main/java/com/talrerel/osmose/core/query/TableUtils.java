package com.talrerel.osmose.core.query;

import com.talrerel.osmose.core.db.SqlExecutor;

/**
 * Drops or empties tables.
 */
public final class TableUtils {

    private TableUtils() {
    }

    /**
     * Drops the table when drop is true, so that its CREATE TABLE can run again; otherwise only
     * deletes its rows.
     */
    public static void dropTable(SqlExecutor executor, String table, boolean drop) {
        if (drop) {
            executor.execute("DROP TABLE IF EXISTS " + table);
        } else {
            executor.delete(table, null);
        }
    }

    /**
     * Same as {@link #dropTable}; a dropped table is not created again here.
     */
    public static void resetTable(SqlExecutor executor, String table, boolean drop) {
        dropTable(executor, table, drop);
    }
}
