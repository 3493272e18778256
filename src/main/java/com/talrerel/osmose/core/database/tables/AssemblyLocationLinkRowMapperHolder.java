/*
 * Maps one synced record to a single-row batch for assembly_location_link, which ties a location
 * to a document. It follows the same shared-singleton pattern as the other mapper holders: each
 * call returns a new list.
 */
package com.talrerel.osmose.core.database.tables;

import com.talrerel.osmose.core.query.RowValues;
import com.talrerel.osmose.core.query.TableData;
import com.talrerel.osmose.core.query.ValueMap;

import io.reactivex.functions.Function;

import java.util.ArrayList;
import java.util.List;

final class AssemblyLocationLinkRowMapperHolder implements Function<ValueMap, List<TableData>> {
    private static final Function<ValueMap, List<TableData>> instance = new AssemblyLocationLinkRowMapperHolder();

    private AssemblyLocationLinkRowMapperHolder() {}

    @Override
    public List<TableData> apply(ValueMap e) {
        final List<TableData> tables = new ArrayList<>();
        final List<RowValues> assemblyLocationLinks = new ArrayList<>();
        final RowValues row = new RowValues();
        row.put("_id", e.getLongOrNull("id"));
        // The record's "accessorization_location_id" is stored as location_id. The location
        // queries join this column to assembly_locations._id.
        row.put("location_id", e.getLongOrNull("accessorization_location_id"));
        row.put("document_id", e.getLongOrNull("document_id"));
        assemblyLocationLinks.add(row);
        tables.add(new TableData("assembly_location_link", assemblyLocationLinks));
        return tables;
    }

    public static Function<ValueMap, List<TableData>> getInstance() {
        return instance;
    }
}
