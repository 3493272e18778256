/*
 * Owns the zones table and builds the zone queries by joining zones with the shade-link,
 * configuration, zone_link and documents tables. clear() creates the table without any index,
 * dropTable removes it, and observeCategories maps each synced record inline into a single-row
 * batch. Both query methods assemble SQL with SqlBuilder and pass a column-type list that must
 * match the select order exactly, so a schema change here has to be mirrored in buildZonesQuery's
 * types.
 */
package com.talrerel.osmose.core.database.tables;

import com.google.common.collect.Lists;
import com.talrerel.osmose.core.cache.CacheContext;
import com.talrerel.osmose.core.data.QueryResult;
import com.talrerel.osmose.core.data.database.queries.ZoneQueries;
import com.talrerel.osmose.core.query.ColumnTypes;
import com.talrerel.osmose.core.query.RowValues;
import com.talrerel.osmose.core.query.SqlBuilder;
import com.talrerel.osmose.core.query.TableData;
import com.talrerel.osmose.core.query.TableUtils;
import com.talrerel.osmose.core.query.ValueMap;
import com.talrerel.osmose.core.cache.sync.DatabaseCache;
import com.talrerel.osmose.core.model.enums.SortingOrder;
import com.talrerel.osmose.core.model.enums.documents.FileType;
import com.talrerel.osmose.core.model.enums.documents.FileableType;
import com.talrerel.osmose.core.model.objects.server.Zone;
import com.talrerel.osmose.core.util.Pair;

import io.reactivex.Flowable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

@SuppressWarnings("WeakerAccess")
public final class ZoneTable extends BaseTable implements ZoneQueries {

    public ZoneTable(DatabaseCache cache, CacheContext.CacheHandle handle) {
        super(cache, handle);
    }

    @Override
    public void clear() {
        // Only the table is created, with no index. Joins to zones go through its _id primary key.
        database.connection.execute(
                "CREATE TABLE zones (_id INTEGER PRIMARY KEY," +
                        "name VARCHAR," +
                        "guidance VARCHAR," +
                        "material_ids VARCHAR," +
                        "position INTEGER" +
                        " )"
        );
    }

    @Override
    protected void dropTable(boolean cascade) {
        TableUtils.dropTable(database.connection, "zones", cascade);
    }

    @Override
    public Flowable<List<TableData>> observeCategories (Flowable<ValueMap> records) {
        return records
                .map(
                        (ValueMap zone) -> {
                            final List<TableData> tables = new ArrayList<>();
                            final List<RowValues> zones = new ArrayList<>();
                            final RowValues row = new RowValues();
                            // Record keys and column names match here, except that "id" becomes
                            // _id.
                            row.put("_id", zone.getLongOrNull("id"));
                            row.put("name", zone.getStringOrNull("name"));
                            row.put("guidance", zone.getStringOrNull("guidance"));
                            // The material id list is packed into a single VARCHAR by
                            // Zone.materialIdsToString, since the table has one column for it.
                            row.put(
                                    "material_ids",
                                    Zone.materialIdsToString(zone.getStringList("material_ids"))
                            );
                            // Unlike assembly locations, a missing position gets no default here,
                            // so the stored value comes straight from getLongOrNull. Where such
                            // rows fall under the POSITION ordering depends on the database's
                            // handling of that value.
                            row.put("position", zone.getLongOrNull("position"));
                            zones.add(row);
                            tables.add(new TableData(getTableName(), zones));

                            return tables;
                        });
    }

    @Override
    public String getTableName() {
        return "zones";
    }

    @Override
    public List<Pair<String, String>> getTranslations() {
        return Lists.newArrayList();
    }

    /**
     * Returns one row per combination of a zone, a shade link whose dressing_id is in dressingIds,
     * the configuration for that dressing and zone, and a MODEL document of the given type whose
     * fileable_id is in fileableIds. Because every join is inner, a zone that misses any one of
     * these is dropped. A zone reached through two dressings and one document yields two rows.
     */
    @Override
    public QueryResult buildZonesQuery(final FileableType type, Collection<Long> fileableIds, Collection<Long> dressingIds, SortingOrder sortingOrder) {
        final SqlBuilder zoneQuery = SqlBuilder.create(600);
        zoneQuery
                .select(
                        "zones",
                        true,
                        new String[0]
                )
                .select(
                        "dressing_configuration",
                        false,
                        new String[]{
                                "override",
                                "filterable",
                                "auto_apply_everywhere",
                                "dressing_id"
                        }
                )
                .select(
                        "documents",
                        false,
                        new String[]{
                                "fileable_id"
                        }
                )
                .from(
                        new String[]{"zones"}
                );

        // Restricts the shade links to the requested dressings. Each link carries the dressing_id
        // used by the next join.
        zoneQuery.innerJoin(
                new SqlBuilder.Join(
                        "dressing_shade_link",
                        "zone_id",
                        "zones",
                        "_id"
                ).andIn(
                        "dressing_shade_link",
                        "dressing_id",
                        dressingIds
                )
        );

        // Matching on both dressing_id and zone_id keeps a link from being paired with another
        // zone's configuration for the same dressing.
        zoneQuery.innerJoin(
                new SqlBuilder.Join(
                        "dressing_configuration",
                        "dressing_id",
                        "dressing_shade_link",
                        "dressing_id"
                ).andColumnEquals(
                        "dressing_configuration",
                        "zone_id",
                        "dressing_shade_link",
                        "zone_id"
                )
        );

        // Leads from each zone to the documents it is attached to.
        zoneQuery.innerJoin(
                new SqlBuilder.Join(
                        "zone_link",
                        "zone_id",
                        "zones",
                        "_id"
                )
        );

        // Documents must match the fileable type, one of fileableIds and the MODEL file type. The
        // location queries, by contrast, require ANCHOR.
        zoneQuery.innerJoin(
                new SqlBuilder.Join(
                        "documents",
                        "_id",
                        "zone_link",
                        "document_id"
                ).andStringEquals(
                        "documents",
                        "fileable_type",
                        type.serverValue()
                ).andIn(
                        "documents",
                        "fileable_id",
                        fileableIds
                ).andStringEquals(
                        "documents",
                        "file_type",
                        FileType.MODEL.serverValue()
                )
        );

        // POSITION sorts by position ascending and NAME_DSC by name descending. Any other order
        // falls to name ascending.
        switch (sortingOrder) {
            case POSITION:
                zoneQuery.orderBy("zones", "position", SqlBuilder.SortOrder.ASC);
                break;
            case NAME_DSC:
                zoneQuery.orderBy("zones", "name", SqlBuilder.SortOrder.DESC);
                break;
            default:
                zoneQuery.orderBy("zones", "name", SqlBuilder.SortOrder.ASC);
        }

        // The ten types are, in order: five for the zones columns as created in clear (_id, name,
        // guidance, material_ids, position), three BOOLEAN for override, filterable and
        // auto_apply_everywhere, then LONG for dressing_id and LONG for documents.fileable_id.
        return database.connection
                .query(
                        zoneQuery.toString(),
                        ColumnTypes.ColumnType.LONG,
                        ColumnTypes.ColumnType.STRING,
                        ColumnTypes.ColumnType.STRING,
                        ColumnTypes.ColumnType.STRING,
                        ColumnTypes.ColumnType.LONG,
                        ColumnTypes.ColumnType.BOOLEAN,
                        ColumnTypes.ColumnType.BOOLEAN,
                        ColumnTypes.ColumnType.BOOLEAN,
                        ColumnTypes.ColumnType.LONG,
                        ColumnTypes.ColumnType.LONG
                );
    }

    /**
     * Counts dressing_shade_link rows per zone among the links whose dressing_id is in the given
     * ids, despite the parameter's name. For example, links (D1, Z3), (D2, Z3) and (D1, Z4) with
     * ids {D1, D2} give a count of 2 for Z3 and 1 for Z4. Each result row holds dressing_id,
     * zone_id and the count, all read as LONG.
     */
    @Override
    public QueryResult buildUnlinkQuery(final Collection<Long> assemblyIds) {
        final SqlBuilder unLinkQuery = SqlBuilder.create(600);
        unLinkQuery
                .select(
                        "dressing_shade_link",
                        false,
                        new String[]{
                                "dressing_id",
                                "zone_id"
                        }
                )
                .selectCountColumn(
                        "dressing_shade_link",
                        "_id",
                        false
                )
                .from(
                        new String[]{"dressing_shade_link"}
                )
                .whereIn(
                        "dressing_shade_link",
                        "dressing_id",
                        assemblyIds
                )
                .groupBy(
                        "dressing_shade_link",
                        "zone_id"
                );

        return database.connection
                .query(
                        unLinkQuery.toString(),
                        ColumnTypes.ColumnType.LONG,
                        ColumnTypes.ColumnType.LONG,
                        ColumnTypes.ColumnType.LONG
                );
    }
}
