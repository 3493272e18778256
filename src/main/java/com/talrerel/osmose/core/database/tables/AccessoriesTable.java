/*
 * Stores catalog accessories in a local table and reads them back joined to their links. Server
 * JSON enters through observeCategories, which turns each ValueMap into one accessories row via
 * toTableData. clear creates the table and its index. findById and find build their SQL and its
 * bound argument list side by side. find joins assembly_link or accessory_relationships according
 * to newSystem. Every query reads its rows with the shared TYPES array, so COLUMNS, the three link
 * columns and TYPES must stay in the same order.
 */
package com.talrerel.osmose.core.database.tables;

import com.google.common.base.Optional;
import com.google.common.collect.Lists;
import com.talrerel.osmose.core.cache.CacheContext;
import com.talrerel.osmose.core.cache.database.queries.AccessoryQuery;
import com.talrerel.osmose.core.cache.sync.DatabaseCache;
import com.talrerel.osmose.core.data.QueryResult;
import com.talrerel.osmose.core.model.enums.SortingOrder;
import com.talrerel.osmose.core.model.enums.shades.ShadeOpacityStyle;
import com.talrerel.osmose.core.model.enums.shades.ShadeRotationStyle;
import com.talrerel.osmose.core.model.interfaces.parts.PartInstance;
import com.talrerel.osmose.core.model.objects.runtime.Configuration;
import com.talrerel.osmose.core.query.ColumnTypes.ColumnType;
import com.talrerel.osmose.core.query.RowValues;
import com.talrerel.osmose.core.query.TableData;
import com.talrerel.osmose.core.query.TableUtils;
import com.talrerel.osmose.core.query.ValueMap;
import com.talrerel.osmose.core.util.Pair;

import io.reactivex.Flowable;

import java.util.ArrayList;
import java.util.List;

/**
 * The accessories of the catalog. A query row holds the accessory's columns 0 to 20, then the
 * location id, the target id and the global suffix of the link it was found through: the
 * furniture's accessory_relationships in the legacy system, the assembly_link of the furniture's
 * assembly in the new one.
 */
public final class AccessoriesTable extends BaseTable implements AccessoryQuery {

    /**
     * The 21 accessory columns, positions 0 to 20, in the order of the CREATE TABLE in clear and
     * of the first 21 entries of TYPES; adding a column means changing all three.
     */
    private static final String COLUMNS = "accessories._id, accessories.name, accessories.description,"
            + " accessories.categories, accessories.price, accessories.catalog_id,"
            + " accessories.reference, accessories.surface, accessories.opacity_style,"
            + " accessories.rotation_style, accessories.incremental_anchor_id, accessories.x,"
            + " accessories.y, accessories.z, accessories.size_x, accessories.size_y,"
            + " accessories.size_z, accessories.offset_x, accessories.offset_y,"
            + " accessories.offset_z, accessories.position";

    /**
     * One ColumnType per selected column, 24 in all: the 21 accessory columns, then LONG, LONG and
     * STRING for the three link columns each query appends. For example, entry 4 reads price as
     * BIG_DECIMAL and entry 10 reads incremental_anchor_id as BOOLEAN.
     */
    private static final ColumnType[] TYPES = {
        ColumnType.LONG, ColumnType.STRING, ColumnType.STRING, ColumnType.STRING,
        ColumnType.BIG_DECIMAL, ColumnType.LONG, ColumnType.STRING, ColumnType.DOUBLE,
        ColumnType.STRING, ColumnType.STRING, ColumnType.BOOLEAN, ColumnType.DOUBLE,
        ColumnType.DOUBLE, ColumnType.DOUBLE, ColumnType.DOUBLE, ColumnType.DOUBLE,
        ColumnType.DOUBLE, ColumnType.DOUBLE, ColumnType.DOUBLE, ColumnType.DOUBLE,
        ColumnType.LONG, ColumnType.LONG, ColumnType.LONG, ColumnType.STRING
    };

    public AccessoriesTable(DatabaseCache database, CacheContext.CacheHandle handle) {
        super(database, handle);
    }

    @Override
    public void clear() {
        database.database.execute("CREATE TABLE accessories (_id INTEGER PRIMARY KEY,name TEXT,"
                + "description TEXT,categories TEXT,price REAL,catalog_id INTEGER,reference TEXT,"
                + "surface REAL,opacity_style TEXT,rotation_style TEXT,incremental_anchor_id BOOLEAN,"
                + "x REAL,y REAL,z REAL,size_x REAL,size_y REAL,size_z REAL,offset_x REAL,"
                + "offset_y REAL,offset_z REAL,position INTEGER )");
        // The index is created after the table, since it refers to accessories(reference).
        database.database.execute("CREATE INDEX accessories_reference_idx ON accessories(reference)");
    }

    @Override
    protected void dropTable(boolean drop) {
        TableUtils.dropTable(database.database, "accessories", drop);
    }

    @Override
    public Flowable<List<TableData>> observeCategories(Flowable<ValueMap> input) {
        // Each incoming ValueMap becomes one list holding a single one-row accessories table.
        return input.map(AccessoriesTable::toTableData);
    }

    /**
     * Maps one server JSON object to a one-row accessories table. Most keys share their column's
     * name; id goes to _id, and the shade columns come from other keys.
     */
    static List<TableData> toTableData(ValueMap json) {
        final RowValues row = new RowValues();
        row.put("_id", json.getLongOrNull("id"));
        row.put("name", json.getStringOrNull("name"));
        row.put("description", json.getStringOrNull("description"));
        row.put("categories", json.getStringOrNull("categories"));
        row.put("price", json.getDoubleOrNull("price"));
        row.put("catalog_id", json.getLongOrNull("catalog_id"));
        row.put("reference", json.getStringOrNull("reference"));
        row.put("surface", json.getDoubleOrNull("surface"));
        // blackout_support is read through ShadeOpacityStyle.safeFromValue and written back as its
        // serverValue; the fallback passed to getStringOr is DEACTIVATED's server value.
        row.put("opacity_style", ShadeOpacityStyle.safeFromValue(json.getStringOr(
                "blackout_support", ShadeOpacityStyle.DEACTIVATED.serverValue())).serverValue());
        // shade_rotation goes through ShadeRotationStyle the same way, with the same DEACTIVATED
        // fallback.
        row.put("rotation_style", ShadeRotationStyle.safeFromValue(json.getStringOr(
                "shade_rotation", ShadeRotationStyle.DEACTIVATED.serverValue())).serverValue());
        row.put("incremental_anchor_id", json.getBoolean("incremental_anchor_id", false));
        // These nine keys carry the same names in the JSON and in the table, so one loop copies
        // them.
        for (String column : new String[]{"x", "y", "z", "size_x", "size_y", "size_z",
                "offset_x", "offset_y", "offset_z"}) {
            row.put(column, json.getDoubleOrNull(column));
        }
        row.put("position", json.getLongOrNull("position"));
        final List<RowValues> rows = new ArrayList<>(1);
        rows.add(row);
        final List<TableData> tables = new ArrayList<>(1);
        tables.add(new TableData("accessories", rows));
        return tables;
    }

    @Override
    public String getTableName() {
        return "accessories";
    }

    /**
     * Names the two tables that refer to an accessory by id, with that column; they are the same
     * links find joins through.
     */
    @Override
    public List<Pair<String, String>> getTranslations() {
        final List<Pair<String, String>> links = Lists.newArrayList();
        links.add(new Pair<>("accessory_relationships", "accessory_id"));
        links.add(new Pair<>("assembly_link", "accessory_id"));
        return links;
    }

    /** The accessory alone: its link columns are null. */
    @Override
    public QueryResult findById(long id) {
        // Selecting three NULL columns keeps the row at 24 columns, so the same TYPES array reads
        // it as it reads find's rows.
        return database.database.query("SELECT " + COLUMNS + ", NULL, NULL, NULL FROM accessories"
                + " WHERE accessories._id = ?", new String[]{String.valueOf(id)}, TYPES);
    }

    /**
     * The accessories linked to the configuration's furniture. Both ids filter on the accessory;
     * a location (legacy: its parent and its slot) and a compatibility with a target (the legacy
     * chooser's has none: -1) filter on the link. With defaultsOnly and no id, only the default
     * links of the legacy system are kept: what a furniture carries as it loads.
     */
    @Override
    public QueryResult find(Optional<Long> accessoryId, Configuration configuration,
                            Optional<PartInstance.PartLocation> location,
                            Optional<PartInstance.PartCompatibility> compatibility,
                            Optional<Long> id, boolean defaultsOnly, boolean newSystem,
                            SortingOrder sortingOrder) {
        // args collects the bound values in the order their placeholders are appended to sql;
        // every branch appends both together to keep them aligned.
        final List<String> args = new ArrayList<>();
        final StringBuilder sql = new StringBuilder("SELECT ").append(COLUMNS);
        if (newSystem) {
            sql.append(", assembly_link.location_id, assembly_link.accessoryTo,"
                    + " assembly_link.accessoryFrom FROM accessories INNER JOIN assembly_link"
                    + " ON assembly_link.accessory_id = accessories._id"
                    + " AND assembly_link.assembly_id = ?");
            // With no assembly id, -1 is bound, so the join keeps only links whose assembly_id is
            // -1.
            args.add(String.valueOf(configuration.furniture().assemblyId().or(-1L)));
        } else {
            // The legacy links hang an accessory on its parent accessory (-1: the furniture), at
            // a named location; the accessory's own id is its target id.
            sql.append(", accessory_relationships.parent_id, accessory_relationships.accessory_id,"
                    + " accessory_relationships.location_id"
                    + " FROM accessories INNER JOIN accessory_relationships"
                    + " ON accessory_relationships.accessory_id = accessories._id"
                    + " AND accessory_relationships.furniture_id = ?");
            args.add(String.valueOf(configuration.furniture().id()));
        }
        // The always-true condition lets every filter below start with AND, whatever came before.
        sql.append(" WHERE 1 = 1");
        // accessoryId and id each add the same equality on accessories._id; with both present and
        // different, for example 5 and 7, no row matches.
        for (Optional<Long> accessory : Lists.newArrayList(accessoryId, id)) {
            if (accessory.isPresent()) {
                sql.append(" AND accessories._id = ?");
                args.add(String.valueOf(accessory.get()));
            }
        }
        if (location.isPresent()) {
            sql.append(newSystem ? " AND assembly_link.location_id = ?"
                    : " AND accessory_relationships.parent_id = ? AND accessory_relationships.location_id = ?");
            // Both systems bind the location's parentId first; only the legacy query binds a
            // second value, the first target's compatibility string, for its location_id.
            args.add(String.valueOf(location.get().parentId));
            if (!newSystem) {
                args.add(location.get().firstTargetAsAnchor().targetForCompatibility());
            }
        }
        // A negative targetId, such as the legacy chooser's -1, adds no target filter.
        if (compatibility.isPresent() && compatibility.get().targetId >= 0) {
            sql.append(newSystem ? " AND assembly_link.accessoryTo = ?"
                    : " AND accessory_relationships.accessory_id = ?");
            args.add(String.valueOf(compatibility.get().targetId));
        }
        // Example: defaultsOnly with accessoryId 5 adds no is_default filter, and defaultsOnly
        // with newSystem adds none either.
        if (defaultsOnly && !newSystem && !accessoryId.isPresent() && !id.isPresent()) {
            sql.append(" AND accessory_relationships.is_default = 1");
        }
        // The ORDER BY text comes only from orderBy's fixed strings, so it is concatenated rather
        // than bound.
        sql.append(" ORDER BY ").append(orderBy(sortingOrder));
        return database.database.query(sql.toString(), args.toArray(new String[0]), TYPES);
    }

    /**
     * Maps the four name and price orders to their columns; any other SortingOrder sorts by
     * position ascending, and a null order throws NullPointerException at the switch.
     */
    private static String orderBy(SortingOrder order) {
        switch (order) {
            case NAME_DSC:
                return "accessories.name DESC";
            case PRICE_ASC:
                return "accessories.price ASC";
            case PRICE_DSC:
                return "accessories.price DESC";
            case NAME_ASC:
                return "accessories.name ASC";
            default:
                return "accessories.position ASC";
        }
    }
}
