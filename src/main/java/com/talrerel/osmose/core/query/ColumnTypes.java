package com.talrerel.osmose.core.query;

/**
 * The types a query reads its columns as.
 */
public final class ColumnTypes {

    private ColumnTypes() {
    }

    public enum ColumnType {
        LONG, INT, STRING, BOOLEAN, DOUBLE, FLOAT, BIG_DECIMAL, FILE
    }
}
