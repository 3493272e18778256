/*
 * Converts one incoming ValueMap into a single theme_links row holding _id (from id), theme_id,
 * zone_id and shade_id, wrapped in a one-element list of TableData. The mapper keeps no fields, so
 * one instance is shared through getInstance, and the private constructor stops other instances
 * from being made.
 */
package com.talrerel.osmose.core.database.tables;

import com.talrerel.osmose.core.query.RowValues;
import com.talrerel.osmose.core.query.TableData;
import com.talrerel.osmose.core.query.ValueMap;

import io.reactivex.functions.Function;

import java.util.ArrayList;
import java.util.List;

final class ThemeLinkRowMapper implements Function<ValueMap, List<TableData>> {

    private static final ThemeLinkRowMapper INSTANCE = new ThemeLinkRowMapper();
    private ThemeLinkRowMapper() {

    }
    public static Function<ValueMap, List<TableData>> getInstance() {
        return INSTANCE;
    }

    @Override
    public List<TableData> apply(final ValueMap input) {
        // Every call allocates its own lists and row map, so results from separate emissions share
        // no state even though the mapper instance is shared.
        final List<TableData> result = new ArrayList<>();
        final List<RowValues> rows = new ArrayList<>();
        final RowValues columnsMap = new RowValues();
        columnsMap.put("_id", input.getLongOrNull("id"));
        columnsMap.put("theme_id", input.getLongOrNull("theme_id"));
        columnsMap.put("zone_id", input.getLongOrNull("zone_id"));
        columnsMap.put("shade_id", input.getLongOrNull("shade_id"));
        rows.add(columnsMap);
        final TableData tableData = new TableData("theme_links", rows);
        result.add(tableData);
        return result;
    }
}
