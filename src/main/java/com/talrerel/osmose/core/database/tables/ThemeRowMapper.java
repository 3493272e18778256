/*
 * Converts one incoming ValueMap into a single themes row and wraps it in a one-element list of
 * TableData. One stateless instance is shared through getInstance. Nullable ids and text use the
 * *OrNull getters, while is_default and position fall back to false and 0.
 */
package com.talrerel.osmose.core.database.tables;

import com.talrerel.osmose.core.query.RowValues;
import com.talrerel.osmose.core.query.TableData;
import com.talrerel.osmose.core.query.ValueMap;

import io.reactivex.functions.Function;

import java.util.ArrayList;
import java.util.List;

final class ThemeRowMapper implements Function<ValueMap, List<TableData>> {

    private static final ThemeRowMapper INSTANCE = new ThemeRowMapper();

    private ThemeRowMapper() {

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
        columnsMap.put("name", input.getStringOrNull("name"));
        columnsMap.put("reference", input.getStringOrNull("reference"));
        // price is read as a nullable double, so a missing price stores null rather than zero.
        columnsMap.put("price", input.getDoubleOrNull("price"));
        columnsMap.put("is_default", input.getBoolean("is_default", false));
        columnsMap.put("dressing_id", input.getLongOrNull("dressing_id"));
        // position defaults to 0 when absent, so such themes sort before any with a positive
        // position under POSITION ordering.
        columnsMap.put("position", input.getLongOr("position", 0L));
        rows.add(columnsMap);
        final TableData tableData = new TableData("themes", rows);
        result.add(tableData);
        return result;
    }
}
