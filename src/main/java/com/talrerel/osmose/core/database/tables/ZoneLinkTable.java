/*
 * Defines the zone_link table, which pairs a document with a zone. clear() creates it with two
 * indexes and dropTable removes it. observeCategories maps each synced record inline into one
 * single-row batch. ZoneTable.buildZonesQuery reaches a zone's documents through this table.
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

import io.reactivex.Flowable;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("SpellCheckingInspection")
public final class ZoneLinkTable extends BaseTable {

    public ZoneLinkTable(DatabaseCache database, CacheContext.CacheHandle handle) {
        super(database, handle);
    }

    @Override
    public void clear() {
        database.connection.execute(
                "CREATE TABLE zone_link (_id INTEGER PRIMARY KEY," +
                        "document_id INTEGER," +
                        "zone_id INTEGER" +
                        " )"
        );
        // The composite index leads with document_id, so it serves lookups by document and by
        // document plus zone.
        database.connection.execute(
                "CREATE INDEX zone_link_document_idzone_id_idx ON zone_link(" +
                        "document_id, zone_id" +
                        " )"
        );
        // Needed on its own because zone_id is not the leading column of the composite index.
        // ZoneTable joins zone_link on zone_id.
        database.connection.execute("CREATE INDEX zone_link_zone_id_idx ON zone_link(zone_id ASC)");
    }

    @Override
    protected void dropTable(boolean cascade) {
        TableUtils.dropTable(database.connection, "zone_link", cascade);
    }

    @Override
    public Flowable<List<TableData>> observeCategories(Flowable<ValueMap> records) {
        // The lambda calls getTableName(), so it captures this table instance, unlike the static
        // holders the assembly tables use. Each record yields a fresh list with one TableData
        // holding one row.
        return records
                .map(
                        (ValueMap zone) -> {
                            final List<TableData> tables = new ArrayList<>();
                            final List<RowValues> zones = new ArrayList<>();
                            final RowValues row = new RowValues();
                            row.put("_id", zone.getLongOrNull("id"));
                            row.put("document_id", zone.getLongOrNull("document_id"));
                            row.put("zone_id", zone.getLongOrNull("zone_id"));
                            zones.add(row);
                            // Taking the name from getTableName keeps the batch target the same as
                            // the name used by dropTable and clear.
                            tables.add(new TableData(getTableName(), zones));

                            return tables;
                        });
    }

    @Override
    public String getTableName() {
        return "zone_link";
    }

    @Override
    public List<Pair<String, String>> getTranslations() {
        return Lists.newArrayList();
    }
}
