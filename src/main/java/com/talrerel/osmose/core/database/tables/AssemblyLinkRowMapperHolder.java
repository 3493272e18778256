/*
 * Turns one synced record into the rows to write into the assembly_link table. Each call builds a
 * fresh list holding one TableData with a single row, renaming the record's keys to the column
 * names (for example "accessorization_assembly_id" becomes assembly_id). One stateless instance is
 * shared through getInstance, and the private constructor keeps it the only one.
 */
package com.talrerel.osmose.core.database.tables;

import com.talrerel.osmose.core.query.RowValues;
import com.talrerel.osmose.core.query.TableData;
import com.talrerel.osmose.core.query.ValueMap;

import io.reactivex.functions.Function;

import java.util.ArrayList;
import java.util.List;

final class AssemblyLinkRowMapperHolder implements Function<ValueMap, List<TableData>> {
    private static final Function<ValueMap, List<TableData>> instance = new AssemblyLinkRowMapperHolder();

    private AssemblyLinkRowMapperHolder() {}

    @Override
    public List<TableData> apply(ValueMap e) {
        final List<TableData> tables = new ArrayList<>();
        final List<RowValues> assemblyLinks = new ArrayList<>();
        final RowValues row = new RowValues();
        row.put("_id", e.getLongOrNull("id"));
        row.put("assembly_id", e.getLongOrNull("accessorization_assembly_id"));
        row.put("location_id", e.getLongOrNull("accessorization_location_id"));
        row.put("accessory_id", e    .getLongOrNull("accessory_id"));
        // Fallbacks of 0 and 10 are passed for "from" and "to", so a record with neither key maps
        // to accessoryFrom 0 and accessoryTo 10.
        row.put("accessoryFrom", e    .getLongOr("from", 0L));
        row.put("accessoryTo", e    .getLongOr("to", 10L));
        assemblyLinks.add(row);
        tables.add(new TableData("assembly_link", assemblyLinks));
        return tables;
    }

    public static Function<ValueMap, List<TableData>> getInstance() {
        return instance;
    }
}
