package com.talrerel.osmose.core.database.tables;

import com.talrerel.osmose.core.query.TableData;
import com.talrerel.osmose.core.query.ValueMap;

import io.b.d.g;

import java.util.List;

/**
 * Holds no state, so one shared instance serves every record. Each record's mapping is passed to
 * AssemblyConfigurationTable.toTableData.
 */
final class TableRowMapperHolder implements g<ValueMap, List<TableData>> {
    private static final g<ValueMap, List<TableData>> instance = new TableRowMapperHolder();

    private TableRowMapperHolder() {}

    @SuppressWarnings("TypeMayBeWeakened")
    @Override
    public List<TableData> apply(ValueMap assemblyCategory) {
        return AssemblyConfigurationTable.toTableData(assemblyCategory);
    }

    public static g<ValueMap, List<TableData>> getInstance() {
        return instance;
    }
}
