/*
 * Defines the assembly_configuration table in the local database cache. It creates the table with
 * indexes on assembly_id and location_id, drops it through TableUtils, and turns each incoming
 * ValueMap into one row for it. Incoming keys do not all match column names: id feeds _id, and
 * accessorization_assembly_id and accessorization_location_id feed assembly_id and location_id.
 */
package com.talrerel.osmose.core.database.tables;

import com.google.common.collect.Lists;
import com.talrerel.osmose.core.cache.CacheContext;
import com.talrerel.osmose.core.query.RowValues;
import com.talrerel.osmose.core.query.TableData;
import com.talrerel.osmose.core.query.TableUtils;
import com.talrerel.osmose.core.query.ValueMap;
import com.talrerel.osmose.core.cache.sync.DatabaseCache;
import com.talrerel.osmose.core.util.Pair;

import io.reactivex.functions.Function;
import io.reactivex.Flowable;

import java.util.ArrayList;
import java.util.List;

public final class AssemblyConfigurationTable extends BaseTable  {

    public AssemblyConfigurationTable(final DatabaseCache databaseCache, final CacheContext.CacheHandle cacheHandle) {
        super(databaseCache, cacheHandle);
    }

    @Override
    public void clear() {
        // Despite the method's name, this builds the schema instead of deleting rows. The two
        // indexes let lookups filter by assembly_id or location_id without scanning the whole
        // table.
        database.database.execute("CREATE TABLE assembly_configuration (_id INTEGER PRIMARY KEY,assembly_id INTEGER,location_id INTEGER,override BOOLEAN,filterable BOOLEAN,auto_apply_everywhere BOOLEAN,auto_add BOOLEAN )");
        database.database.execute("CREATE INDEX assembly_configuration_assembly_id_idx ON assembly_configuration(assembly_id ASC)");
        database.database.execute("CREATE INDEX assembly_configuration_location_id_idx ON assembly_configuration(location_id ASC)");
    }

    @Override
    protected void dropTable(final boolean keepCache) {
        // keepCache is passed through unchanged; what it preserves is decided inside
        // TableUtils.dropTable.
        TableUtils.dropTable(database.database, "assembly_configuration", keepCache);
    }

    @Override
    public Flowable<List<TableData>> observeCategories(final Flowable<ValueMap> input) {
        // One shared mapper serves every call to observeCategories; it holds no state.
        return input.map(TableRowMapperHolder.getInstance());
    }

    /**
     * Builds a result holding one TableData with exactly one row. The three id columns are read
     * with getLongOrNull, while the four flags use getBoolean with a default of false. For
     * example, an input carrying id=7 and filterable=true but no other flags stores _id 7,
     * filterable true, and override, auto_add and auto_apply_everywhere false.
     */
    static List<TableData> toTableData(final ValueMap input) {
        final List<TableData> result = new ArrayList<>();
        final List<RowValues> rows = new ArrayList<>();
        final RowValues columnsMap = new RowValues();
        columnsMap.put("_id", input.getLongOrNull("id"));
        columnsMap.put("assembly_id", input.getLongOrNull("accessorization_assembly_id"));
        columnsMap.put("location_id", input.getLongOrNull("accessorization_location_id"));
        columnsMap.put("override", input.getBoolean("override", false));
        columnsMap.put("filterable", input.getBoolean("filterable", false));
        columnsMap.put("auto_add", input.getBoolean("auto_add", false));
        columnsMap.put("auto_apply_everywhere", input.getBoolean("auto_apply_everywhere", false));
        rows.add(columnsMap);
        // The table name must match the one created in clear, or the row would target a table that
        // does not exist.
        final TableData tableData = new TableData("assembly_configuration", rows);
        result.add(tableData);
        return result;
    }

    @Override
    public String getTableName() {
        return "assembly_configuration";
    }

    @Override
    public List<Pair<String, String>> getTranslations() {
        // A new empty list is built on each call, so callers receive no translation pairs for this
        // table.
        List<Pair<String, String>> result = Lists.newArrayList();
        return result;
    }
}
