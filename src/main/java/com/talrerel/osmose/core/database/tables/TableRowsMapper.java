package com.talrerel.osmose.core.database.tables;

import com.talrerel.osmose.core.query.TableData;
import com.talrerel.osmose.core.query.ValueMap;

import java.util.List;

/**
 * Holds no state; CommentsTable.toTableData does all the mapping and decides how many TableData are
 * returned.
 */
final class TableRowsMapper implements io.reactivex.functions.Function<ValueMap, List<TableData>> {
    private static final TableRowsMapper INSTANCE = new TableRowsMapper();

    private TableRowsMapper() {
    }

    public static io.reactivex.functions.Function<ValueMap, List<TableData>> getInstance() {
        return INSTANCE;
    }

    @Override
    public List<TableData> apply(final ValueMap json) {
        return CommentsTable.toTableData(json);
    }
}
