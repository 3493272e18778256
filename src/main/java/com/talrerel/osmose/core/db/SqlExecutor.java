/*
 * Runs every statement, query and transaction call against one SQLite database through db(). That
 * database is the one set during creation or upgrade, or else the open helper's writable database.
 * Queries wrap the cursor in a QueryResult typed by the given column types, and writes turn
 * RowValues maps into ContentValues. The batch insert, the batch update and the writer executor
 * each open a transaction and mark it successful only after every step returns, so an exception
 * ends it unmarked and its writes roll back.
 */
package com.talrerel.osmose.core.db;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.talrerel.osmose.core.data.QueryResult;
import com.talrerel.osmose.core.query.ColumnTypes.ColumnType;
import com.talrerel.osmose.core.query.RowValues;
import com.talrerel.osmose.core.query.TableData;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;

/**
 * Runs statements on one SQLite database.
 */
public final class SqlExecutor {

    private final SQLiteOpenHelper helper;
    /** The database being created or upgraded, before the helper hands it out. */
    SQLiteDatabase openingDatabase;

    public SqlExecutor(SQLiteOpenHelper helper) {
        this.helper = helper;
    }

    /**
     * While the helper is still opening the database, getWritableDatabase would be called
     * recursively, which SQLiteOpenHelper rejects; the instance handed to the open callbacks is
     * used instead.
     */
    private SQLiteDatabase db() {
        return openingDatabase != null ? openingDatabase : helper.getWritableDatabase();
    }

    /**
     * While this is non-null, every call in this class uses it instead of the helper's database,
     * so it has to be set back to null once creation or upgrade is done.
     */
    public void setOpeningDatabase(SQLiteDatabase database) {
        openingDatabase = database;
    }

    public void execute(String sql) {
        db().execSQL(sql);
    }

    public void execSQL(String sql) {
        execute(sql);
    }

    public QueryResult query(String sql, ColumnType... types) {
        return new QueryResult(db().rawQuery(sql, null), types);
    }

    /** Runs a query whose values are bound to its ? parameters. */
    public QueryResult query(String sql, String[] args, ColumnType... types) {
        return new QueryResult(db().rawQuery(sql, args), types);
    }

    public QueryResult rawQuery(String sql, ColumnType... types) {
        return query(sql, types);
    }

    /** Inserts the row, replacing the row of the same id (a synced object changed on the server). */
    public long insert(String table, RowValues row) {
        // replace runs INSERT OR REPLACE: a row clashing on its primary key or a unique column is
        // deleted first. The call returns the new row id, or -1 on error.
        return db().replace(table, null, toContentValues(row));
    }

    /**
     * Ids come back in the order of tables, then rows: tables of 2 and 1 rows give three ids. An
     * empty list commits an empty transaction and returns an empty list. Inside an outer
     * transaction this one nests and commits only with it.
     */
    public List<Long> insert(List<TableData> tables) {
        final List<Long> ids = new ArrayList<>();
        beginTransaction();
        try {
            for (TableData table : tables) {
                for (RowValues row : table.rows) {
                    ids.add(insert(table.tableName, row));
                }
            }
            setTransactionSuccessful();
        } finally {
            endTransaction();
        }
        return ids;
    }

    public void update(List<TableData> tables, String whereClause) {
        beginTransaction();
        try {
            for (TableData table : tables) {
                for (RowValues row : table.rows) {
                    // The same where clause, with no bound arguments, is applied to every row of
                    // every table. Rows are written in order, so when rows match the same records,
                    // later rows overwrite earlier ones.
                    db().update(table.tableName, toContentValues(row), whereClause, null);
                }
            }
            setTransactionSuccessful();
        } finally {
            endTransaction();
        }
    }

    public int delete(String table, String whereClause) {
        return db().delete(table, whereClause, null);
    }

    /** Deletes the rows matching the where clause, its values bound to its ? parameters. */
    public int delete(String table, String whereClause, String... args) {
        return db().delete(table, whereClause, args);
    }

    public void beginTransaction() {
        db().beginTransaction();
    }

    public void setTransactionSuccessful() {
        db().setTransactionSuccessful();
    }

    public void endTransaction() {
        db().endTransaction();
    }

    /**
     * Runs each write task at once on the calling thread, in one transaction: a task that throws
     * leaves nothing written, and its exception reaches the caller.
     */
    public Executor writer() {
        return task -> {
            beginTransaction();
            try {
                task.run();
                setTransactionSuccessful();
            } finally {
                endTransaction();
            }
        };
    }

    /**
     * Only keys present in the row are set, so an update leaves absent columns unchanged. A
     * BigDecimal becomes a double and is rounded past about 15 to 17 significant digits.
     */
    private static ContentValues toContentValues(RowValues row) {
        final ContentValues values = new ContentValues(row.size());
        for (Map.Entry<String, Object> entry : row.entrySet()) {
            final Object value = entry.getValue();
            final String key = entry.getKey();
            if (value == null) {
                values.putNull(key);
            } else if (value instanceof Boolean) {
                // SQLite has no boolean type, so true is stored as 1 and false as 0.
                values.put(key, (Boolean) value ? 1 : 0);
            } else if (value instanceof BigDecimal) {
                values.put(key, ((BigDecimal) value).doubleValue());
            } else if (value instanceof Long) {
                values.put(key, (Long) value);
            } else if (value instanceof Integer) {
                values.put(key, (Integer) value);
            } else if (value instanceof Double) {
                values.put(key, (Double) value);
            } else if (value instanceof Float) {
                values.put(key, (Float) value);
            } else {
                // Strings and any other object are stored as their toString text.
                values.put(key, value.toString());
            }
        }
        return values;
    }
}
