/*
 * Wraps an Android Cursor with typed getters; some turn SQL NULL into null or an absent Optional,
 * while others read the cursor unchecked. The column-type array lets getValue box each column as
 * its declared type. Callers step with moveToNext, read the current row, and close the result to
 * release the cursor; many getters are plain aliases of another.
 */
package com.talrerel.osmose.core.data;

import android.database.Cursor;

import com.google.common.base.Optional;
import com.talrerel.osmose.core.query.ColumnTypes.ColumnType;

import java.io.File;
import java.math.BigDecimal;
import java.util.AbstractList;

/**
 * The rows of a query, each column read as the type the query declared for it.
 */
public final class QueryResult {

    private final Cursor cursor;
    /**
     * Declared type per column index; getValue reads columns past its end as strings.
     */
    private final ColumnType[] types;

    /** The current row's columns as nullable integers. */
    public final IntegerColumns integers = new IntegerColumns();
    /**
     * Same list instance as integers, not a copy.
     */
    public final IntegerColumns integerColumns = integers;

    public QueryResult(Cursor cursor, ColumnType... types) {
        this.cursor = cursor;
        this.types = types;
    }

    /**
     * Returns false once past the last row; every getter reads the row the cursor is on.
     */
    public boolean moveToNext() {
        return cursor.moveToNext();
    }

    public boolean next() {
        return moveToNext();
    }

    public void close() {
        cursor.close();
    }

    private boolean isNull(int column) {
        return cursor.isNull(column);
    }

    /**
     * No NULL check here; use getNullableLong when NULL must be told apart.
     */
    public long getLong(int column) {
        return cursor.getLong(column);
    }

    public long getLongValue(int column) {
        return getLong(column);
    }

    public Long getNullableLong(int column) {
        return isNull(column) ? null : cursor.getLong(column);
    }

    public Long getLongOrNull(int column) {
        return getNullableLong(column);
    }

    public Optional<Long> getOptionalLong(int column) {
        return Optional.fromNullable(getNullableLong(column));
    }

    public int getInt(int column) {
        return cursor.getInt(column);
    }

    /**
     * Any nonzero integer, such as 2 or -1, reads as true; only 0 reads as false.
     */
    public boolean getBoolean(int column) {
        return cursor.getInt(column) != 0;
    }

    public float getFloat(int column) {
        return cursor.getFloat(column);
    }

    public Float getNullableFloat(int column) {
        return isNull(column) ? null : cursor.getFloat(column);
    }

    public double getDouble(int column) {
        return cursor.getDouble(column);
    }

    public String getString(int column) {
        return isNull(column) ? null : cursor.getString(column);
    }

    public Optional<String> getOptionalString(int column) {
        return Optional.fromNullable(getString(column));
    }

    public Optional<String> getOption(int column) {
        return getOptionalString(column);
    }

    public Optional<BigDecimal> getDecimal(int column) {
        // The column is read as text and parsed, so the text "12.50" becomes a BigDecimal of scale
        // 2; text that is not a number throws NumberFormatException.
        return isNull(column)
                ? Optional.<BigDecimal>absent()
                : Optional.of(new BigDecimal(cursor.getString(column)));
    }

    public Optional<BigDecimal> getBigDecimal(int column) {
        return getDecimal(column);
    }

    public Optional<BigDecimal> getOptionalDecimal(int column) {
        return getDecimal(column);
    }

    public Optional<BigDecimal> getOptionalBigDecimal(int column) {
        return getDecimal(column);
    }

    public Optional<BigDecimal> getDimension(int column) {
        return getDecimal(column);
    }

    /** The file named by a FILE column; absent when the path is null or the file is gone. */
    public Optional<File> getFile(int column) {
        final String path = getString(column);
        // A null path and a path to a missing file both yield absent, so callers cannot tell them
        // apart.
        return path == null || !new File(path).exists() ? Optional.<File>absent() : Optional.of(new File(path));
    }

    public Optional<File> getOptionalFile(int column) {
        return getFile(column);
    }

    /** The column's value as its declared type, or null. */
    public Object getValue(int column) {
        if (isNull(column)) {
            return null;
        }
        // A column with no declared type falls back to STRING; with two types, for example, column
        // 2 reads as a string.
        final ColumnType type = column < types.length ? types[column] : ColumnType.STRING;
        switch (type) {
            case LONG:
                return getLong(column);
            case INT:
                return getInt(column);
            case BOOLEAN:
                return getBoolean(column);
            case DOUBLE:
                return getDouble(column);
            case FLOAT:
                return getFloat(column);
            case BIG_DECIMAL:
                // NULL was ruled out above, so the Optional is present here.
                return getDecimal(column).get();
            case FILE:
                return getFile(column).orNull();
            default:
                return getString(column);
        }
    }

    /**
     * A live view: each get reads the cursor's current row, so its values change after moveToNext.
     */
    public final class IntegerColumns extends AbstractList<Integer> {
        @Override
        public Integer get(int column) {
            return isNull(column) ? null : cursor.getInt(column);
        }

        @Override
        public int size() {
            return cursor.getColumnCount();
        }
    }
}
