/*
 * Defines the local assembly_link table, where each row links an assembly, a location and an
 * accessory, with a from and a to value. clear() creates the table and its indexes, and dropTable
 * removes it. observeCategories passes each synced record through the shared mapper, giving one
 * single-row batch for this table. BaseTable.reset runs dropTable and then refresh, which clears
 * the cache bound to this table's handle.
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
public final class AssemblyLinkTable extends BaseTable {

    public AssemblyLinkTable(DatabaseCache database, CacheContext.CacheHandle handle) {
        super(database, handle);
    }

    @Override
    public void clear() {
        // The CREATE TABLE here has no IF NOT EXISTS, so clear expects the table to be absent, as
        // it is after dropTable.
        database.connection.execute(
                "CREATE TABLE assembly_link (_id INTEGER PRIMARY KEY," +
                        "assembly_id INTEGER," +
                        "location_id INTEGER," +
                        "accessory_id INTEGER," +
                        "accessoryFrom INTEGER," +
                        "accessoryTo INTEGER" +
                        " )"
        );
        // The index leads with location_id, so it serves lookups by location alone or by location
        // and assembly together. AssemblyLocationsTable joins on location_id and filters on
        // assembly_id.
        database.connection.execute(
                "CREATE INDEX assembly_link_location_idassembly_id_idx ON assembly_link(" +
                        "location_id, assembly_id" +
                        ")"
        );
        // Serves lookups by accessory alone, which the composite index cannot serve because
        // accessory_id is not its leading column.
        database.connection.execute("CREATE INDEX assembly_link_accessory_id_idx ON assembly_link(accessory_id ASC)");
    }

    @Override
    protected void dropTable(boolean cascade) {
        TableUtils.dropTable(database.connection, "assembly_link", cascade);
    }

    @Override
    public Flowable<List<TableData>> observeCategories(Flowable<ValueMap> records) {
        return records.map(AssemblyLinkRowMapperHolder.getInstance());
    }

    @Override
    public String getTableName() {
        return "assembly_link";
    }

    @Override
    public List<Pair<String, String>> getTranslations() {
        return Lists.newArrayList();
    }
}
