/*
 * Pairs a table name with the rows to write into it; both fields are final.
 */
package com.talrerel.osmose.core.query;

import java.util.List;

/**
 * Rows to write into one table.
 */
public final class TableData {

    public final String tableName;
    public final List<RowValues> rows;

    public TableData(final String tableName, final List<RowValues> rows) {
        this.tableName = tableName;
        this.rows = rows;
    }
}
