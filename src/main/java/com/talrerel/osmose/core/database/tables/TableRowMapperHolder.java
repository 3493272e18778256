/*
 * Adapts AssemblyConfigurationTable.toTableData to the Function type that record streams map with.
 * One stateless instance is shared through getInstance, and the result is whatever that method
 * builds.
 */
package com.talrerel.osmose.core.database.tables;

import com.talrerel.osmose.core.query.TableData;
import com.talrerel.osmose.core.query.ValueMap;

import io.reactivex.functions.Function;

import java.util.List;

final class TableRowMapperHolder implements Function<ValueMap, List<TableData>> {
    private static final Function<ValueMap, List<TableData>> instance = new TableRowMapperHolder();

    private TableRowMapperHolder() {}

    @SuppressWarnings("TypeMayBeWeakened")
    @Override
    public List<TableData> apply(ValueMap assemblyCategory) {
        return AssemblyConfigurationTable.toTableData(assemblyCategory);
    }

    public static Function<ValueMap, List<TableData>> getInstance() {
        return instance;
    }
}
