/*
 * Owns the assembly_locations table and answers the location queries by joining it with the link,
 * configuration and document tables. clear() creates the table and then runs the shared index
 * scripts, and observeCategories feeds records through AssemblyLocationsRowMapperHolder. Each
 * query method builds its SQL with SqlBuilder and then calls connection.query with a column-type
 * list. That list must match the selected columns one for one and in order, so any change to the
 * schema or to the select lists has to be mirrored in the type list.
 */
package com.talrerel.osmose.core.database.tables;

import com.google.common.collect.Lists;
import com.talrerel.osmose.core.cache.CacheContext;
import com.talrerel.osmose.core.data.QueryResult;
import com.talrerel.osmose.core.data.database.queries.AssemblyLocationQueries;
import com.talrerel.osmose.core.query.ColumnTypes;
import com.talrerel.osmose.core.query.SqlBuilder;
import com.talrerel.osmose.core.query.TableData;
import com.talrerel.osmose.core.query.TableUtils;
import com.talrerel.osmose.core.query.ValueMap;
import com.talrerel.osmose.core.database.schema.scripts.IndexScripts;
import com.talrerel.osmose.core.cache.sync.DatabaseCache;
import com.talrerel.osmose.core.model.enums.SortingOrder;
import com.talrerel.osmose.core.model.enums.assembly.LocationType;
import com.talrerel.osmose.core.model.enums.documents.FileType;
import com.talrerel.osmose.core.model.enums.documents.FileableType;
import com.talrerel.osmose.core.util.Pair;

import io.reactivex.Flowable;

import java.util.Collection;
import java.util.List;

public final class AssemblyLocationsTable extends BaseTable implements AssemblyLocationQueries {

    /**
     * Package-private, so the row mapper writes to the same table name that the schema and the
     * queries use.
     */
    final static String TABLE_NAME = "assembly_locations";

    public AssemblyLocationsTable(DatabaseCache database, CacheContext.CacheHandle handle) {
        super(database, handle);
    }

    @Override
    public void clear() {
        database.connection.execute(
                "CREATE TABLE " + TABLE_NAME + " (_id INTEGER PRIMARY KEY," +
                        "location_type TEXT," +
                        "name VARCHAR," +
                        "guidance VARCHAR," +
                        "zones_guidance VARCHAR," +
                        "location_tab VARCHAR," +
                        "zones_tab VARCHAR," +
                        "internal_id VARCHAR," +
                        "tags TEXT," +
                        "position INTEGER" +        // For ordering
                        " )"
        );
        // Runs after CREATE TABLE, so any index in these scripts on this table finds the table
        // already there.
        database.connection.execute(IndexScripts.SCRIPTS);
    }

    @Override
    protected void dropTable(boolean cascade) {
        TableUtils.dropTable(database.connection, TABLE_NAME, cascade);
    }

    @Override
    public Flowable<List<TableData>> observeCategories(Flowable<ValueMap> records) {
        return records.map(AssemblyLocationsRowMapperHolder.getInstance());
    }

    @Override
    public String getTableName() {
        return TABLE_NAME;
    }

    @Override
    public List<Pair<String, String>> getTranslations() {
        return Lists.newArrayList();
    }

    /**
     * Returns one row per combination of a location, an assembly link within assemblyIds, the
     * matching configuration and an anchor document of the given fileable type and ids. All joins
     * are inner, so a location with no configuration for its link, or with no qualifying document,
     * is dropped. For example, a location linked to two requested assemblies and attached to one
     * anchor document comes back as two rows.
     */
    @Override
    public QueryResult buildLocationsQuery(FileableType fileableType, Collection<Long> fileableIds, Collection<Long> assemblyIds, SortingOrder sortingOrder) {
        final SqlBuilder zoneQuery = SqlBuilder.create(600);
        zoneQuery
                .select(
                        TABLE_NAME,
                        true,
                        new String[0]
                )
                .select(
                        "assembly_configuration",
                        false,
                        new String[]{
                                "override",
                                "filterable",
                                "auto_apply_everywhere",
                                "auto_add",
                                "assembly_id"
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
                        new String[]{TABLE_NAME}
                );

        // Keeps only the links whose assembly_id is among assemblyIds. Each surviving link
        // supplies the assembly_id for the configuration join.
        zoneQuery.innerJoin(
                new SqlBuilder.Join(
                        "assembly_link",
                        "location_id",
                        TABLE_NAME,
                        "_id"
                ).andIn(
                        "assembly_link",
                        "assembly_id",
                        assemblyIds
                )
        );

        // The configuration must match both the assembly and the location of the link. Joining on
        // assembly_id alone would pair a link with configurations for other locations of the same
        // assembly.
        zoneQuery.innerJoin(
                new SqlBuilder.Join(
                        "assembly_configuration",
                        "assembly_id",
                        "assembly_link",
                        "assembly_id"
                ).andColumnEquals(
                        "assembly_configuration",
                        "location_id",
                        "assembly_link",
                        "location_id"
                )
        );

        // Leads from the location to its documents. A location attached to several documents
        // yields one row per document before the documents filter is applied.
        zoneQuery.innerJoin(
                new SqlBuilder.Join(
                        "assembly_location_link",
                        "location_id",
                        TABLE_NAME,
                        "_id"
                )
        );

        // Keeps only documents of the given fileable type whose fileable_id is in fileableIds and
        // whose file type is ANCHOR. fileable_id is selected so the caller can tell which owner
        // each row belongs to.
        zoneQuery.innerJoin(
                new SqlBuilder.Join(
                        "documents",
                        "_id",
                        "assembly_location_link",
                        "document_id"
                ).andStringEquals(
                        "documents",
                        "fileable_type",
                        fileableType.serverValue()
                ).andIn(
                        "documents",
                        "fileable_id",
                        fileableIds
                ).andStringEquals(
                        "documents",
                        "file_type",
                        FileType.ANCHOR.serverValue()
                )
        );

        // POSITION sorts by position ascending and NAME_DSC by name descending. Every other order
        // falls through to name ascending.
        switch (sortingOrder) {
            case POSITION:
                zoneQuery.orderBy(TABLE_NAME, "position", SqlBuilder.SortOrder.ASC);
                break;
            case NAME_DSC:
                zoneQuery.orderBy(TABLE_NAME, "name", SqlBuilder.SortOrder.DESC);
                break;
            default:
                zoneQuery.orderBy(TABLE_NAME, "name", SqlBuilder.SortOrder.ASC);
        }

        // The sixteen types are, in order: ten for the assembly_locations columns as created in
        // clear (_id, eight text columns, position), four BOOLEAN for override, filterable,
        // auto_apply_everywhere and auto_add, then LONG for assembly_id and LONG for
        // documents.fileable_id.
        return database.connection
                .query(
                        zoneQuery.toString(),
                        ColumnTypes.ColumnType.LONG,
                        ColumnTypes.ColumnType.STRING,
                        ColumnTypes.ColumnType.STRING,
                        ColumnTypes.ColumnType.STRING,
                        ColumnTypes.ColumnType.STRING,
                        ColumnTypes.ColumnType.STRING,
                        ColumnTypes.ColumnType.STRING,
                        ColumnTypes.ColumnType.STRING,
                        ColumnTypes.ColumnType.STRING,
                        ColumnTypes.ColumnType.LONG,
                        ColumnTypes.ColumnType.BOOLEAN,
                        ColumnTypes.ColumnType.BOOLEAN,
                        ColumnTypes.ColumnType.BOOLEAN,
                        ColumnTypes.ColumnType.BOOLEAN,
                        ColumnTypes.ColumnType.LONG,
                        ColumnTypes.ColumnType.LONG
                );
    }

    /**
     * Counts assembly_link rows per location among the links whose assembly_id is in assemblyIds.
     * For example, links (A1, L5), (A2, L5) and (A1, L6) with ids {A1, A2} give a count of 2 for
     * L5 and 1 for L6. Each result row holds assembly_id, location_id and the count, all read as
     * LONG.
     */
    @Override
    public QueryResult buildUnlinkQuery(final Collection<Long> assemblyIds) {
        final SqlBuilder unLinkQuery = SqlBuilder.create(600);
        unLinkQuery
                .select(
                        "assembly_link",
                        false,
                        new String[]{
                                "assembly_id",
                                "location_id"
                        }
                )
                .selectCountColumn(
                        "assembly_link",
                        "_id",
                        false
                )
                .from(
                        new String[]{"assembly_link"}
                )
                .whereIn(
                        "assembly_link",
                        "assembly_id",
                        assemblyIds
                )
                .groupBy(
                        "assembly_link",
                        "location_id"
                );
        return database.connection
                .query(
                        unLinkQuery.toString(),
                        ColumnTypes.ColumnType.LONG,
                        ColumnTypes.ColumnType.LONG,
                        ColumnTypes.ColumnType.LONG
                );
    }

    /**
     * Lists the MALE-type locations attached to anchor documents of the given fileable type whose
     * fileable_id is in dressingIds. Each row holds the location _id, its tags string and the
     * fileable_id, so a location shared by two documents appears twice.
     */
    @Override
    public QueryResult buildMaleLocationsQuery(FileableType fileableType, Collection<Long> dressingIds) {
        final SqlBuilder maleLinkQuery = SqlBuilder.create(600);
        maleLinkQuery
                .select(
                        "assembly_locations",
                        true,
                        new String[]{
                                "_id",
                                "tags"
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
                        new String[]{"assembly_locations"}
                );

        // The location_type test sits in the condition of an inner join, so it filters exactly
        // like a WHERE clause: non-MALE locations never reach the result.
        maleLinkQuery.innerJoin(
                new SqlBuilder.Join(
                        "assembly_location_link",
                        "location_id",
                        "assembly_locations",
                        "_id"
                ).andStringEquals(
                        "assembly_locations",
                        "location_type",
                        LocationType.MALE.serverValue()
                )
        );
        // Uses the same document filters as buildLocationsQuery, with dressingIds supplying the
        // fileable ids.
        maleLinkQuery.innerJoin(
                new SqlBuilder.Join(
                        "documents",
                        "_id",
                        "assembly_location_link",
                        "document_id"
                ).andStringEquals(
                        "documents",
                        "fileable_type",
                        fileableType.serverValue()
                ).andIn(
                        "documents",
                        "fileable_id",
                        dressingIds
                ).andStringEquals(
                        "documents",
                        "file_type",
                        FileType.ANCHOR.serverValue()
                )
        );

        // Sorted by name ascending, with no caller-chosen order, unlike the other two queries.
        maleLinkQuery.orderBy("assembly_locations", "name", SqlBuilder.SortOrder.ASC);

        return database.connection
                .query(
                        maleLinkQuery.toString(),
                        ColumnTypes.ColumnType.LONG,
                        ColumnTypes.ColumnType.STRING,
                        ColumnTypes.ColumnType.LONG
                );
    }
}
