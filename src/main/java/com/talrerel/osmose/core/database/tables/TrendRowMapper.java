/*
 * Converts one incoming ValueMap into a single trends row holding _id and position, wrapped in a
 * one-element list of TableData. One stateless instance is shared through getInstance.
 */
package com.talrerel.osmose.core.database.tables;

import com.talrerel.osmose.core.query.RowValues;
import com.talrerel.osmose.core.query.TableData;
import com.talrerel.osmose.core.query.ValueMap;

import io.reactivex.functions.Function;

import java.util.ArrayList;
import java.util.List;

final class TrendRowMapper implements Function<ValueMap, List<TableData>> {

    private static final TrendRowMapper INSTANCE = new TrendRowMapper();
    private TrendRowMapper() {

    }
    public static Function<ValueMap, List<TableData>> getInstance() {
        return INSTANCE;
    }

    @Override
    public List<TableData> apply(final ValueMap input) {
        final List<TableData> result = new ArrayList<>();
        final List<RowValues> rows = new ArrayList<>();
        final RowValues columnsMap = new RowValues();
        columnsMap.put("_id", input.getLongOrNull("id"));
        // A missing position is stored as 0 rather than null.
        columnsMap.put("position", input.getLongOr("position", 0L));
        rows.add(columnsMap);
        final TableData tableData = new TableData("trends", rows);
        result.add(tableData);
        return result;
    }
}
