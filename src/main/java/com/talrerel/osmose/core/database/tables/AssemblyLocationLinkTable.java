/*
 * Defines the assembly_location_link table, which pairs a document with a location. clear()
 * creates the table and two indexes, and dropTable removes it. observeCategories maps each record
 * through the shared holder into a one-row batch. The locations and male-location queries in
 * AssemblyLocationsTable reach documents through this table.
 */
package com.talrerel.osmose.core.database.tables;

import com.google.common.collect.Lists;
import com.talrerel.osmose.core.cache.CacheContext;
import com.talrerel.osmose.core.query.TableData;
import com.talrerel.osmose.core.query.TableUtils;
import com.talrerel.osmose.core.query.ValueMap;
import com.talrerel.osmose.core.cache.sync.DatabaseCache;
import com.talrerel.osmose.core.util.Pair;

import io.reactivex.Flowable;

import java.util.List;

@SuppressWarnings("SpellCheckingInspection")
public final class AssemblyLocationLinkTable extends BaseTable {

    public AssemblyLocationLinkTable(DatabaseCache name, CacheContext.CacheHandle handle) {
        super(name, handle);
    }

    @Override
    public void clear() {
        database.connection.execute(
                "CREATE TABLE assembly_location_link (_id INTEGER PRIMARY KEY," +
                        "document_id INTEGER," +
                        "location_id INTEGER" +
                        " )"
        );
        // The composite index leads with document_id, so it covers lookups by document and by
        // document plus location.
        database.connection.execute(
                "CREATE INDEX assembly_location_link_document_idlocation_id_idx ON assembly_location_link(" +
                        "document_id, location_id" +
                        " )"
        );
        // A separate location_id index is needed because location_id is only the second column of
        // the composite index. The queries join on location_id.
        database.connection.execute("CREATE INDEX assembly_location_link_location_id_idx ON assembly_location_link(location_id ASC)");
    }

    @Override
    protected void dropTable(boolean cascade) {
        TableUtils.dropTable(database.connection, "assembly_location_link", cascade);
    }

    @Override
    public Flowable<List<TableData>> observeCategories(Flowable<ValueMap> records) {
        return records.map(AssemblyLocationLinkRowMapperHolder.getInstance());
    }

    @Override
    public String getTableName() {
        return "assembly_location_link";
    }

    @Override
    public List<Pair<String, String>> getTranslations() {
        return Lists.newArrayList();
    }
}
