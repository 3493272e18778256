/*
 * Stores saved configurations in three tables: one furniture_configuration row each, plus
 * accessory and shade part rows keyed by configuration_id with cascading deletes. Writes build
 * RowValues maps from the model, configurationRow for the main row and partTables for the parts.
 * They send them through the helper's SqlExecutor inside one transaction, so an exception in any
 * step rolls back all of them. Insert writes the main row first because partTables reads the id it
 * yields, and update rewrites that row and replaces every part row. Reads return raw QueryResult
 * rows selected by configuration id.
 */
package com.talrerel.osmose.core.db.capture;

import com.talrerel.osmose.core.cache.CacheContext;
import com.talrerel.osmose.core.cache.database.dao.ConfigurationDao;
import com.talrerel.osmose.core.data.QueryResult;
import com.talrerel.osmose.core.data.utils.DateUtils;
import com.talrerel.osmose.core.database.DatabaseHelper;
import com.talrerel.osmose.core.e.geometry.Placement;
import com.talrerel.osmose.core.model.interfaces.parts.PartInstance;
import com.talrerel.osmose.core.model.objects.runtime.Configuration;
import com.talrerel.osmose.core.model.objects.runtime.ParametricInformation;
import com.talrerel.osmose.core.model.objects.server.Accessory;
import com.talrerel.osmose.core.model.objects.server.Shade;
import com.talrerel.osmose.core.model.objects.server.Zone;
import com.talrerel.osmose.core.query.ColumnTypes.ColumnType;
import com.talrerel.osmose.core.query.RowValues;
import com.talrerel.osmose.core.query.TableData;
import com.talrerel.osmose.core.query.TableUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import static com.talrerel.osmose.core.query.ColumnTypes.ColumnType.BOOLEAN;
import static com.talrerel.osmose.core.query.ColumnTypes.ColumnType.FLOAT;
import static com.talrerel.osmose.core.query.ColumnTypes.ColumnType.INT;
import static com.talrerel.osmose.core.query.ColumnTypes.ColumnType.LONG;
import static com.talrerel.osmose.core.query.ColumnTypes.ColumnType.STRING;

/**
 * Saved configurations: one furniture_configuration row each (the columns ConfigurationLoader
 * reads by position), with their accessory and shade rows, deleted along with it. Projects and 3D
 * rooms point to these rows.
 */
public final class ConfigurationTable extends AbstractTable implements ConfigurationDao {

    /**
     * Select order for queryConfiguration; the type list passed there must stay aligned with it
     * one to one.
     */
    private static final String[] CONFIGURATION_COLUMNS = {"_id", "furniture_id", "created_at",
            "position_x", "position_y", "position_z", "color_red", "color_green", "color_blue",
            "color_alpha", "theme_id", "assembly_theme_id", "pending_variant_id", "parametric_type",
            "parametric_size_x", "parametric_size_y", "parametric_size_z"};

    ConfigurationTable(DatabaseHelper database, CacheContext.CacheHandle cacheHandle) {
        super(database, cacheHandle);
    }

    @Override
    void createTables() {
        // Foreign keys in the two part tables reference this table, so it must exist before they
        // are created.
        database.executor.execute("CREATE TABLE furniture_configuration (_id INTEGER PRIMARY KEY,"
                + "furniture_id INTEGER NOT NULL,created_at DATETIME NOT NULL,position_x REAL,"
                + "position_y REAL,position_z REAL,color_red REAL,color_green REAL,color_blue REAL,"
                + "color_alpha REAL,theme_id INTEGER,assembly_theme_id INTEGER,"
                + "pending_variant_id INTEGER,parametric_type INTEGER,parametric_size_x REAL,"
                + "parametric_size_y REAL,parametric_size_z REAL )");
        // ON DELETE CASCADE removes a configuration's parts with it, but SQLite applies it only
        // when foreign key enforcement is on for the connection.
        database.executor.execute("CREATE TABLE furniture_configuration_accessory ("
                + "_id INTEGER PRIMARY KEY,configuration_id INTEGER NOT NULL,instance_id INTEGER,"
                + "accessory_id INTEGER NOT NULL,relation_id INTEGER,compatibility_id INTEGER,"
                + "target_id TEXT,target_name TEXT,level INTEGER, FOREIGN KEY (configuration_id) "
                + "REFERENCES furniture_configuration (_id) ON DELETE CASCADE )");
        database.executor.execute("CREATE TABLE furniture_configuration_shade ("
                + "_id INTEGER PRIMARY KEY,configuration_id INTEGER NOT NULL,instance_id INTEGER,"
                + "shade_id INTEGER NOT NULL,compatibility_id INTEGER,material_ids TEXT,"
                + "parent_id INTEGER,opaque BOOLEAN,rotated BOOLEAN, FOREIGN KEY (configuration_id) "
                + "REFERENCES furniture_configuration (_id) ON DELETE CASCADE )");
    }

    @Override
    void clearTables() {
        // Child tables are dropped before the table their keys reference.
        TableUtils.dropTable(database.executor, "furniture_configuration_shade", true);
        TableUtils.dropTable(database.executor, "furniture_configuration_accessory", true);
        TableUtils.dropTable(database.executor, "furniture_configuration", true);
    }

    @Override
    public QueryResult queryConfiguration(long configurationId) {
        // 17 columns and 17 types: for example created_at, the third, is read as STRING, and
        // parametric_type, the fourteenth, as INT. _id is the primary key, so the result has at
        // most one row, and none for an unknown id.
        return database.executor.query("SELECT " + String.join(",", CONFIGURATION_COLUMNS)
                        + " FROM furniture_configuration WHERE _id = ?",
                new String[]{String.valueOf(configurationId)},
                LONG, LONG, STRING, FLOAT, FLOAT, FLOAT, FLOAT, FLOAT, FLOAT, FLOAT, LONG, LONG, LONG,
                INT, FLOAT, FLOAT, FLOAT);
    }

    @Override
    public QueryResult queryAccessories(long configurationId) {
        // ORDER BY _id returns parts in the order partTables inserted them, since each new row
        // gets a larger id than those already present.
        return database.executor.query("SELECT instance_id,accessory_id,relation_id,"
                        + "compatibility_id,target_id,target_name,level FROM "
                        + "furniture_configuration_accessory WHERE configuration_id = ? ORDER BY _id",
                new String[]{String.valueOf(configurationId)},
                LONG, LONG, LONG, LONG, STRING, STRING, LONG);
    }

    @Override
    public QueryResult queryShades(long configurationId) {
        // opaque and rotated were stored as 1 or 0 and are read back as BOOLEAN.
        return database.executor.query("SELECT instance_id,shade_id,compatibility_id,material_ids,"
                        + "parent_id,opaque,rotated FROM furniture_configuration_shade "
                        + "WHERE configuration_id = ? ORDER BY _id",
                new String[]{String.valueOf(configurationId)},
                LONG, LONG, LONG, STRING, LONG, BOOLEAN, BOOLEAN);
    }

    /** Inserts the configuration with its parts and gives it the new row's id. */
    @Override
    public long insertConfiguration(Configuration configuration) {
        // The nested transactions of the executor's insert calls join this one, so the main row
        // and its parts commit or roll back together.
        database.executor.beginTransaction();
        try {
            final long id = database.executor.insert("furniture_configuration",
                    configurationRow(configuration));
            // Must precede partTables, which copies getId() into every part row's
            // configuration_id.
            configuration.setId(id);
            database.executor.insert(partTables(configuration));
            database.executor.setTransactionSuccessful();
            return id;
        } finally {
            database.executor.endTransaction();
        }
    }

    /** Rewrites the configuration row and replaces its parts. */
    @Override
    public void updateConfiguration(Configuration configuration) {
        // configurationRow has no _id, so the update keeps the row's key; the id is parsed back to
        // a number, so the where clause holds only digits.
        final String id = String.valueOf(configuration.getId());
        final List<RowValues> rows = new ArrayList<>(1);
        rows.add(configurationRow(configuration));
        final List<TableData> tables = new ArrayList<>(1);
        tables.add(new TableData("furniture_configuration", rows));
        database.executor.beginTransaction();
        try {
            database.executor.update(tables, "_id = " + Long.parseLong(id));
            // Parts are replaced wholesale rather than matched: old rows are deleted and the
            // current ones reinserted with new _ids, so parts removed from the model disappear.
            database.executor.delete("furniture_configuration_accessory", "configuration_id = ?", id);
            database.executor.delete("furniture_configuration_shade", "configuration_id = ?", id);
            database.executor.insert(partTables(configuration));
            database.executor.setTransactionSuccessful();
        } finally {
            database.executor.endTransaction();
        }
    }

    @Override
    public void deleteConfiguration(long configurationId) {
        // Part rows go only through the cascading foreign keys.
        database.executor.delete("furniture_configuration", "_id = ?", String.valueOf(configurationId));
    }

    /**
     * Columns left out here, such as positions when there is no placement, stay null on insert and
     * keep their old values on update.
     */
    private static RowValues configurationRow(Configuration configuration) {
        final RowValues row = new RowValues();
        row.put("furniture_id", configuration.furniture().id());
        final Date created = configuration.getCreationDate();
        // created_at is NOT NULL, so a configuration without a creation date is stamped with the
        // current time.
        row.put("created_at", DateUtils.toSqlDate(created != null ? created : new Date()));
        final Placement placement = configuration.transformations();
        if (placement != null) {
            row.put("position_x", (double) placement.position.x);
            row.put("position_y", (double) placement.position.y);
            row.put("position_z", (double) placement.position.z);
            row.put("color_red", (double) placement.color.red);
            row.put("color_green", (double) placement.color.green);
            row.put("color_blue", (double) placement.color.blue);
            row.put("color_alpha", (double) placement.color.alpha);
        }
        // An absent theme writes an explicit null, which also clears a previous theme on update.
        row.put("theme_id", configuration.themeInstance().theme().isPresent()
                ? configuration.themeInstance().theme().get().id() : null);
        row.put("assembly_theme_id", configuration.assemblyThemeInstance().theme().isPresent()
                ? configuration.assemblyThemeInstance().theme().get().id() : null);
        if (configuration.hasParametricInformation()) {
            final ParametricInformation parametric = configuration.parametricInformation();
            // The door panel count goes into parametric_type; the sizes map x to depth, y to
            // height and z to width, the same slots the loader reads.
            row.put("parametric_type", parametric.doorPanelCount);
            row.put("parametric_size_x", (double) parametric.depth);
            row.put("parametric_size_y", (double) parametric.height);
            row.put("parametric_size_z", (double) parametric.width);
        }
        return row;
    }

    /**
     * Builds the accessory table first and then the shade table, one row per map entry. An empty
     * map yields a table with no rows, which insert skips.
     */
    private static List<TableData> partTables(Configuration configuration) {
        final List<RowValues> accessories = new ArrayList<>();
        for (final Map.Entry<PartInstance, Accessory> entry : configuration.accessories().entrySet()) {
            final PartInstance part = entry.getKey();
            final RowValues row = new RowValues();
            row.put("configuration_id", configuration.getId());
            row.put("instance_id", part.id());
            row.put("accessory_id", entry.getValue().id());
            row.put("relation_id", part.location().parentId);
            row.put("compatibility_id", part.compatibility().targetId);
            final List<String> targets = part.location().targetsFor3D;
            // Only the first two 3D targets are kept: ["a"] gives target_id a and no target_name,
            // and ["a","b","c"] drops c.
            row.put("target_id", targets.isEmpty() ? null : targets.get(0));
            row.put("target_name", targets.size() < 2 ? null : targets.get(1));
            row.put("level", part.location().level);
            accessories.add(row);
        }
        final List<RowValues> shades = new ArrayList<>();
        for (final Map.Entry<PartInstance, Shade> entry : configuration.shades().entrySet()) {
            final PartInstance part = entry.getKey();
            final RowValues row = new RowValues();
            row.put("configuration_id", configuration.getId());
            row.put("instance_id", part.id());
            row.put("shade_id", entry.getValue().id());
            row.put("compatibility_id", part.compatibility().targetId);
            // Unlike accessories, shades keep every 3D target, joined into one text value.
            row.put("material_ids", Zone.materialIdsToString(part.location().targetsFor3D));
            row.put("parent_id", part.location().parentId);
            // State is looked up by the parent instance's id, so shades sharing a parent store the
            // same flags.
            row.put("opaque", configuration.instanceState(part.location().parentId).isOpaque());
            row.put("rotated", configuration.instanceState(part.location().parentId).isRotated());
            shades.add(row);
        }
        final List<TableData> tables = new ArrayList<>(2);
        tables.add(new TableData("furniture_configuration_accessory", accessories));
        tables.add(new TableData("furniture_configuration_shade", shades));
        return tables;
    }
}
