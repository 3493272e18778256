/*
 * Stores captures and their masks in SQL tables, along with a project's links to precomputed
 * captures and 3D environment rooms. createTables defines the schema and clearTables drops it and
 * wipes the capture file caches. Each write method builds RowValues rows, wraps them in one
 * TableData per table and hands the list to helper.database. Each query method builds SQL with
 * SqlBuilder and passes one ColumnType per selected column. CaptureType picks between the user and
 * whitepage tables through captureTableName and maskTableName. Masks sit in a separate table keyed
 * by capture_id, so a capture row must exist before its masks are inserted.
 */
package com.talrerel.osmose.core.db.capture;

import com.google.common.base.Optional;
import com.google.common.collect.Lists;
import com.talrerel.osmose.core.cache.CacheContext.CacheHandle;
import com.talrerel.osmose.core.data.QueryResult;
import com.talrerel.osmose.core.database.DatabaseHelper;
import com.talrerel.osmose.core.data.database.tables.CaptureTable;
import com.talrerel.osmose.core.capture.persistence.CaptureManager;
import com.talrerel.osmose.core.data.utils.DateUtils;
import com.talrerel.osmose.core.db.schema.statements.DDL;
import com.talrerel.osmose.core.query.ColumnTypes.ColumnType;
import com.talrerel.osmose.core.query.RowValues;
import com.talrerel.osmose.core.query.SqlBuilder;
import com.talrerel.osmose.core.query.TableData;
import com.talrerel.osmose.core.query.TableUtils;
import com.talrerel.osmose.core.files.FileCache;
import com.talrerel.osmose.core.model.application.Model;
import com.talrerel.osmose.core.model.enums.application.DirectoryType;
import com.talrerel.osmose.core.model.objects.runtime.environments.captures.BaseCapture;
import com.talrerel.osmose.core.model.objects.runtime.environments.captures.BaseCapture.CaptureType;
import com.talrerel.osmose.core.model.objects.runtime.environments.captures.WhitePageCapture;
import com.talrerel.osmose.core.util.Pair;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import static com.talrerel.osmose.core.query.ColumnTypes.ColumnType.FILE;
import static com.talrerel.osmose.core.query.ColumnTypes.ColumnType.FLOAT;
import static com.talrerel.osmose.core.query.ColumnTypes.ColumnType.LONG;
import static com.talrerel.osmose.core.query.ColumnTypes.ColumnType.STRING;

/**
 * Maps capture objects to table rows and back for CaptureTable. The user and whitepage tables
 * share one layout, so every method serves both kinds by switching only the table name.
 */
public final class CaptureDao extends AbstractTable implements CaptureTable {

    CaptureDao(DatabaseHelper helper, CacheHandle cache) {
        super(helper, cache);
    }

    // DDL

    @Override
    final void createTables() {
        // Each camera vector (position, direction, up) is stored twice as three REAL columns: once
        // for the current pose and once for the original pose. original_photo is required while
        // photo may be null. Rows are removed when their project is deleted.
        helper.database.execute("CREATE TABLE user_capture (_id INTEGER PRIMARY KEY,created_at DATETIME NOT NULL,project_id INTEGER NOT NULL,original_photo TEXT NOT NULL,photo TEXT,fov REAL NOT NULL,focal_length REAL,sensor_size REAL,position_x REAL NOT NULL,position_y REAL NOT NULL,position_z REAL NOT NULL,direction_x REAL NOT NULL,direction_y REAL NOT NULL,direction_z REAL NOT NULL,up_x REAL NOT NULL,up_y REAL NOT NULL,up_z REAL NOT NULL,original_position_x REAL NOT NULL,original_position_y REAL NOT NULL,original_position_z REAL NOT NULL,original_direction_x REAL NOT NULL,original_direction_y REAL NOT NULL,original_direction_z REAL NOT NULL,original_up_x REAL NOT NULL,original_up_y REAL NOT NULL,original_up_z REAL NOT NULL, FOREIGN KEY (project_id) REFERENCES project (_id) ON DELETE CASCADE )");
        helper.database.execute(DDL.UserCaptureIndexes.CREATE_USER_ROOM_INDEX);
        // One mask row per capture row. Deleting a capture removes its masks through the cascade
        // on capture_id.
        helper.database.execute("CREATE TABLE user_capture_mask (_id INTEGER PRIMARY KEY,capture_id INTEGER NOT NULL,mask_file TEXT NOT NULL,mask_vector TEXT NOT NULL, FOREIGN KEY (capture_id) REFERENCES user_capture (_id) ON DELETE CASCADE )");
        helper.database.execute("CREATE INDEX user_capture_mask_capture_id_idx ON user_capture_mask(capture_id ASC)");
        // Same columns as user_capture, plus detected_page as the last column. buildCaptureQuery
        // depends on that order when it appends a STRING type for whitepage results.
        helper.database.execute("CREATE TABLE whitepage_capture (_id INTEGER PRIMARY KEY,created_at DATETIME NOT NULL,project_id INTEGER NOT NULL,original_photo TEXT NOT NULL,photo TEXT,fov REAL NOT NULL,focal_length REAL,sensor_size REAL,position_x REAL NOT NULL,position_y REAL NOT NULL,position_z REAL NOT NULL,direction_x REAL NOT NULL,direction_y REAL NOT NULL,direction_z REAL NOT NULL,up_x REAL NOT NULL,up_y REAL NOT NULL,up_z REAL NOT NULL,original_position_x REAL NOT NULL,original_position_y REAL NOT NULL,original_position_z REAL NOT NULL,original_direction_x REAL NOT NULL,original_direction_y REAL NOT NULL,original_direction_z REAL NOT NULL,original_up_x REAL NOT NULL,original_up_y REAL NOT NULL,original_up_z REAL NOT NULL,detected_page TEXT NOT NULL, FOREIGN KEY (project_id) REFERENCES project (_id) ON DELETE CASCADE )");
        helper.database.execute(DDL.WhitePageCaptureIndexes.CREATE_WHITEPAGE_ROOM_INDEX);
        helper.database.execute("CREATE TABLE whitepage_capture_mask (_id INTEGER PRIMARY KEY,capture_id INTEGER NOT NULL,mask_file TEXT NOT NULL,mask_vector TEXT NOT NULL, FOREIGN KEY (capture_id) REFERENCES whitepage_capture (_id) ON DELETE CASCADE )");
        helper.database.execute(DDL.WhitePageMaskIndexes.CREATE_WHITEPAGE_MASK_ROOM_INDEX);
        // Links a project to a furniture configuration. Both foreign keys cascade, so deleting
        // either side removes the link.
        helper.database.execute("CREATE TABLE project_config_relationship (_id INTEGER PRIMARY KEY,project_id INTEGER NOT NULL,config_id INTEGER NOT NULL, FOREIGN KEY (project_id) REFERENCES project (_id) ON DELETE CASCADE, FOREIGN KEY (config_id) REFERENCES furniture_configuration (_id) ON DELETE CASCADE )");
        helper.database.execute("CREATE INDEX project_config_relationship_project_id_idx ON project_config_relationship(project_id ASC)");
        helper.database.execute("CREATE INDEX project_config_relationship_config_id_idx ON project_config_relationship(config_id ASC)");
        // When a link row is deleted, the configuration it pointed to is deleted with it, so a
        // configuration does not outlive its project link.
        helper.database.execute("CREATE TRIGGER IF NOT EXISTS room_configuration_cleanup AFTER DELETE ON project_config_relationship BEGIN DELETE FROM furniture_configuration WHERE _id = old.config_id; END;");
        helper.database.execute("CREATE TABLE environment_room_3D (_id INTEGER PRIMARY KEY,project_id INTEGER NOT NULL,configuration_id INTEGER NOT NULL, FOREIGN KEY (project_id) REFERENCES project (_id) ON DELETE CASCADE, FOREIGN KEY (configuration_id) REFERENCES furniture_configuration (_id) ON DELETE CASCADE )");
        helper.database.execute("CREATE INDEX environment_room_3D_project_id_idx ON environment_room_3D(project_id ASC)");
        // Same cleanup as for project_config_relationship: removing an environment room also
        // deletes its furniture_configuration row.
        helper.database.execute("CREATE TRIGGER IF NOT EXISTS room_environment_cleanup AFTER DELETE ON environment_room_3D BEGIN DELETE FROM furniture_configuration WHERE _id = old.configuration_id; END;");

        // Holds (project_id, precomputed_capture_id) pairs written by insertPrecomputedCaptures.
        // Only project_id carries a foreign key.
        helper.database.execute("CREATE TABLE precomputed_capture (_id INTEGER PRIMARY KEY,project_id INTEGER NOT NULL,precomputed_capture_id INTEGER NOT NULL, FOREIGN KEY (project_id) REFERENCES project (_id) ON DELETE CASCADE )");
        helper.database.execute("CREATE INDEX precomputed_capture_project_id_idx ON precomputed_capture(project_id ASC)");
    }

    @Override
    final void clearTables() {
        // Drops every table that createTables creates, so the two methods can run as a reset pair.
        TableUtils.dropTable(helper.database, "user_capture", true);
        TableUtils.dropTable(helper.database, "user_capture_mask", true);
        TableUtils.dropTable(helper.database, "whitepage_capture", true);
        TableUtils.dropTable(helper.database, "whitepage_capture_mask", true);
        TableUtils.dropTable(helper.database, "project_config_relationship", true);
        TableUtils.dropTable(helper.database, "environment_room_3D", true);
        TableUtils.dropTable(helper.database, "precomputed_capture", true);

        // Removes the cached capture and mask files from disk too, so the cache holds no files
        // that belonged to the dropped rows.
        FileCache.deleteTree(FileCache.cacheDirectory(DirectoryType.USER_CAPTURE));
        FileCache.deleteTree(FileCache.cacheDirectory(DirectoryType.USER_CAPTURE_MASK));
    }

    // PUBLIC API

    @Override
    public final List<Long> insertCaptures(CaptureType type, Set<? extends BaseCapture> captures, long projectId) {
        // Holds one row per capture. All rows go to one table in a single insert call.
        final List<RowValues> rows = new ArrayList<>(captures.size());
        final List<TableData> tables = new ArrayList<>(1);

        for (final BaseCapture capture : captures) {
            final RowValues values = new RowValues();
            // created_at is stored as an SQL date string, or as null when the capture has no date.
            values.put("created_at", capture.date().isPresent() ? DateUtils.toSqlDate(capture.date().get()) : null);
            values.put("project_id", projectId);
            values.put("photo", capture.getPhoto().orNull());
            // Guava's Optional.get throws IllegalStateException when absent, so every capture must
            // have an original photo before insertion.
            values.put("original_photo", capture.getOriginalPhoto().get());
            values.put("fov", capture.getFov());
            values.put("focal_length", capture.focalLength().orNull());
            values.put("sensor_size", capture.sensorSize().orNull());
            // Each vector's a, b and c components map to the _x, _y and _z columns.
            values.put("position_x", capture.getCameraPosition().a);
            values.put("position_y", capture.getCameraPosition().b);
            values.put("position_z", capture.getCameraPosition().c);
            values.put("direction_x", capture.getCameraDirection().a);
            values.put("direction_y", capture.getCameraDirection().b);
            values.put("direction_z", capture.getCameraDirection().c);
            values.put("up_x", capture.getCameraUp().a);
            values.put("up_y", capture.getCameraUp().b);
            values.put("up_z", capture.getCameraUp().c);
            values.put("original_position_x", capture.getOriginalCameraPosition().a);
            values.put("original_position_y", capture.getOriginalCameraPosition().b);
            values.put("original_position_z", capture.getOriginalCameraPosition().c);
            values.put("original_direction_x", capture.getOriginalCameraDirection().a);
            values.put("original_direction_y", capture.getOriginalCameraDirection().b);
            values.put("original_direction_z", capture.getOriginalCameraDirection().c);
            values.put("original_up_x", capture.getOriginalCameraUp().a);
            values.put("original_up_y", capture.getOriginalCameraUp().b);
            values.put("original_up_z", capture.getOriginalCameraUp().c);

            // type must match the actual class of every capture: for WHITEPAGE each element is
            // cast to WhitePageCapture, and any other class throws ClassCastException.
            if (type.equals(CaptureType.WHITEPAGE)) {
                WhitePageCapture whitepage = (WhitePageCapture) capture;
                values.put("detected_page", whitepage.detectedPage());
            }

            rows.add(values);
        }

        // The table is chosen from the type argument, not from each capture's own type.
        tables.add(new TableData(captureTableName(type), rows));
        return helper.database.insert(tables);
    }

    /**
     * Writes only the columns named by the requested parts. All parts are merged into a single
     * RowValues and applied in one UPDATE on the row whose _id equals capture.id(). For example,
     * what = {PHOTO, CAMERA_PARAMETERS} on a whitepage capture sets photo, the 18 pose columns and
     * detected_page. Overlapping parts such as CAMERA_PARAMETERS and VERTICALITY put the same
     * values for the shared keys.
     */
    @Override
    public final void updateCaptureFields(BaseCapture capture, CaptureManager.CapturePart... what) {
        final RowValues values = new RowValues();
        final List<RowValues> rows = new ArrayList<>(1);
        final List<TableData> tables = new ArrayList<>(1);
        // Set only by the parts that change a photo file. It decides whether the file marked by
        // photoToDelete is removed after the update.
        boolean deleteFiles = false;

        for (final CaptureManager.CapturePart saving : what) {
            switch (saving) {
                case PHOTO: {
                    values.put("photo", capture.getPhoto().orNull());
                    deleteFiles = true;
                    break;
                }
                case ORIGINAL_PHOTO: {
                    // A new original photo changes the camera intrinsics, so focal length, sensor
                    // size and field of view are rewritten with it.
                    values.put("original_photo", capture.getOriginalPhoto().orNull());
                    values.put("focal_length", capture.focalLength().orNull());
                    values.put("sensor_size", capture.sensorSize().orNull());
                    values.put("fov", capture.getFov());
                    deleteFiles = true;
                    break;
                }
                // Rewrites both the current and the original pose, 18 columns in all.
                case CAMERA_PARAMETERS: {
                    values.put("up_x", capture.getCameraUp().a);
                    values.put("original_up_x", capture.getOriginalCameraUp().a);
                    values.put("up_y", capture.getCameraUp().b);
                    values.put("original_up_y", capture.getOriginalCameraUp().b);
                    values.put("up_z", capture.getCameraUp().c);
                    values.put("original_up_z", capture.getOriginalCameraUp().c);
                    values.put("position_x", capture.getCameraPosition().a);
                    values.put("original_position_x", capture.getOriginalCameraPosition().a);
                    values.put("position_y", capture.getCameraPosition().b);
                    values.put("original_position_y", capture.getOriginalCameraPosition().b);
                    values.put("position_z", capture.getCameraPosition().c);
                    values.put("original_position_z", capture.getOriginalCameraPosition().c);
                    values.put("direction_x", capture.getCameraDirection().a);
                    values.put("original_direction_x", capture.getOriginalCameraDirection().a);
                    values.put("direction_y", capture.getCameraDirection().b);
                    values.put("original_direction_y", capture.getOriginalCameraDirection().b);
                    values.put("direction_z", capture.getCameraDirection().c);
                    values.put("original_direction_z", capture.getOriginalCameraDirection().c);

                    // The table here comes from capture.type(), so the cast is made only when the
                    // capture reports itself as a whitepage capture.
                    if (capture.type().equals(CaptureType.WHITEPAGE)) {
                        WhitePageCapture whitepage = (WhitePageCapture) capture;
                        values.put("detected_page", whitepage.detectedPage());
                    }
                    break;
                }
                // Touches only the nine current-pose columns.
                case VERTICALITY: {
                    values.put("up_x", capture.getCameraUp().a);
                    values.put("up_y", capture.getCameraUp().b);
                    values.put("up_z", capture.getCameraUp().c);
                    values.put("position_x", capture.getCameraPosition().a);
                    values.put("position_y", capture.getCameraPosition().b);
                    values.put("position_z", capture.getCameraPosition().c);
                    values.put("direction_x", capture.getCameraDirection().a);
                    values.put("direction_y", capture.getCameraDirection().b);
                    values.put("direction_z", capture.getCameraDirection().c);
                    // XXX Doesn't store Original... Is that a feature or a bug ?
                    break;
                }
                // Any part not handled above stops the method before the database is touched.
                default:
                    throw new IllegalArgumentException("Unknown capture saving mode : " + saving);
            }
        }

        rows.add(values);
        // The target table follows the capture's own type rather than a caller-supplied one.
        final String table = captureTableName(capture.type());
        tables.add(new TableData(table, rows));
        helper.database.update(tables, SqlBuilder.equalLongClause(table, "_id", capture.id()));
        // The old file is deleted only after the row has been updated, and photoToDelete is then
        // cleared so a later call does not try to delete the same file again.
        if (deleteFiles && capture.photoToDelete().isPresent()) {
            Model.files().deleteIfExist(capture.photoToDelete());
            capture.setPhotoToDelete(Optional.absent());
        }
    }

    /**
     * Reads every capture of one type for a project.
     */
    @Override
    public final QueryResult buildCaptureQuery(CaptureType type, long projectId) {
        final String table = captureTableName(type);
        // The 50 passed to SqlBuilder.create is used here without further explanation.
        final SqlBuilder builder = SqlBuilder.create(50)
                .select(table, true)
                .from(table)
                .whereEqualsLong(table, "project_id", projectId);
        // One type per column, in the order the CREATE TABLE statement declares them: _id,
        // created_at, project_id, the two photo paths as FILE, then 21 FLOATs for fov,
        // focal_length, sensor_size and the 18 pose components. That is 26 entries in total.
        List<ColumnType> columns = Lists.newArrayList(
                LONG,
                STRING,
                LONG,
                FILE,
                FILE,
                FLOAT,
                FLOAT,
                FLOAT,
                FLOAT,
                FLOAT,
                FLOAT,
                FLOAT,
                FLOAT,
                FLOAT,
                FLOAT,
                FLOAT,
                FLOAT,
                FLOAT,
                FLOAT,
                FLOAT,
                FLOAT,
                FLOAT,
                FLOAT,
                FLOAT,
                FLOAT,
                FLOAT
        );
        // Whitepage rows carry detected_page as a 27th column.
        if (type.equals(CaptureType.WHITEPAGE)) {
            columns.add(STRING);
        }
        return helper.database.query(
                builder.toString(),
                columns.toArray(new ColumnType[columns.size()])
        );
    }

    @Override
    public final void deleteCapture(CaptureType type, long captureId) {
        // Removes one capture by primary key.
        final String table = captureTableName(type);
        helper.database.delete(table, SqlBuilder.equalLongClause(table, "_id", captureId));
        // The masks go with the capture through the ON DELETE CASCADE of their capture_id
    }

    /**
     * Inserts one mask row for each capture whose mask is valid. Captures without a valid mask are
     * skipped, so the batch can hold fewer rows than the set, or none for an empty set.
     */
    @Override
    public final List<Long> insertMasks(CaptureType type, Set<? extends BaseCapture> captures) {
        final List<RowValues> rows = new ArrayList<>(captures.size());
        final List<TableData> tables = new ArrayList<>(1);

        for (final BaseCapture c : captures) {
            final Optional<RowValues> data = buildMaskRow(c);
            if (data.isPresent()) {
                rows.add(data.get());
            }
        }

        tables.add(new TableData(maskTableName(type), rows));
        return helper.database.insert(tables);
    }

    /**
     * Overwrites the mask row whose _id is the mask's own id, not the capture's id.
     */
    @Override
    public final void updateMask(BaseCapture c) {
        final List<RowValues> rows = new ArrayList<>(1);
        final List<TableData> tables = new ArrayList<>(1);

        // An invalid mask produces no row, and the update is then issued with an empty row list.
        final Optional<RowValues> data = buildMaskRow(c);
        if (data.isPresent()) {
            rows.add(data.get());
        }

        final String table = maskTableName(c.type());
        tables.add(new TableData(table, rows));
        helper.database.update(tables, SqlBuilder.equalLongClause(table, "_id", c.mask().id()));
    }

    /**
     * Returns every mask of one capture. The four types match _id, capture_id, mask_file and
     * mask_vector.
     */
    @Override
    public final QueryResult buildMaskQuery(CaptureType type, long captureId) {
        final String table = maskTableName(type);
        final SqlBuilder builder = SqlBuilder.create(50)
                .select(table, true)
                .from(table)
                .whereEqualsLong(table, "capture_id", captureId);
        return helper.database.query(
                builder.toString(),
                LONG, LONG,
                FILE,
                STRING
        );
    }

    /**
     * Matches on capture_id, not _id, so all masks of the capture are removed in one statement.
     */
    @Override
    public final void deleteMasks(CaptureType captureType, long captureId) {
        final String table = maskTableName(captureType);
        helper.database.delete(table, SqlBuilder.equalLongClause(table, "capture_id", captureId));
    }

    /**
     * Each pair is read as (project id, precomputed capture id), and each pair becomes one row.
     */
    @Override
    public final List<Long> insertPrecomputedCaptures(List<Pair<Long, Long>> links) {
        final List<RowValues> rows = Lists.newArrayListWithCapacity(links.size());
        final List<TableData> tables = new ArrayList<>(2);

        for (final Pair<Long, Long> entry : links) {
            final RowValues row = new RowValues();
            row.put("project_id", entry.first);
            row.put("precomputed_capture_id", entry.second);
            rows.add(row);
        }

        tables.add(new TableData("precomputed_capture", rows));
        return helper.database.insert(tables);
    }

    /**
     * Selects only precomputed_capture_id, which is why a single LONG type is passed.
     */
    @Override
    public final QueryResult buildPrecomputedQuery(long projectId) {
        final String table = "precomputed_capture";
        SqlBuilder builder = SqlBuilder
                .create(50)
                .select(table, false, "precomputed_capture_id")
                .from(table)
                .whereEqualsLong(table, "project_id", projectId);
        return helper.database.query(builder.toString(), LONG);
    }

    /**
     * Each pair is read as (project id, furniture configuration id). The result of the insert is
     * not returned to the caller.
     */
    @Override
    public final void insertEnvironmentRooms(List<Pair<Long, Long>> links) {
        final List<RowValues> rows = new ArrayList<>(1);
        final List<TableData> tables = new ArrayList<>(2);

        for (final Pair<Long, Long> room : links) {
            final RowValues pair = new RowValues();
            pair.put("project_id", room.first);
            pair.put("configuration_id", room.second);
            rows.add(pair);
        }

        tables.add(new TableData("environment_room_3D", rows));
        helper.database.insert(tables);
    }

    /**
     * Returns the configuration ids of a project's environment rooms as one LONG column.
     */
    @Override
    public final QueryResult buildEnvironmentRoomQuery(long projectId) {
        final String table = "environment_room_3D";
        SqlBuilder builder = SqlBuilder
                .create(50)
                .select(table, true, "configuration_id")
                .from(table)
                .whereEqualsLong(table, "project_id", projectId);
        return helper.database.query(builder.toString(), LONG);
    }

    /**
     * Selects only the two photo paths and the row id, in that order, to match the STRING, STRING,
     * LONG types.
     */
    @Override
    public final QueryResult buildPhotoQuery(CaptureType type, long projectId) {
        final String table = captureTableName(type);
        final SqlBuilder builder = SqlBuilder.create(50)
                .select(table, true, "original_photo", "photo", "_id")
                .from(table)
                .whereEqualsLong(table, "project_id", projectId);
        return helper.database.query(
                builder.toString(),
                STRING, STRING, LONG
        );
    }

    /**
     * Collects mask file paths for all listed capture ids with a single IN clause rather than one
     * query per capture.
     */
    @Override
    public final QueryResult buildMaskFileQuery(CaptureType type, List<Long> captureIds) {
        final String table = maskTableName(type);
        final SqlBuilder builder = SqlBuilder.create(50)
                .select(table, true, "mask_file")
                .from(table)
                .whereIn(table, "capture_id", captureIds);
        return helper.database.query(builder.toString(), STRING);
    }

    // Private helpers

    private static Optional<RowValues> buildMaskRow(BaseCapture c) {
        final BaseCapture.Mask mask = c.mask();
        RowValues values = null;
        if (mask.isValid()) {
            values = new RowValues();
            values.put("capture_id", c.id());
            // mask_file and mask_vector are NOT NULL, so both mask forms are read only after
            // isValid has passed.
            values.put("mask_file", mask.maskAsImage.get());
            values.put("mask_vector", mask.maskAsString.get());
        }
        return Optional.fromNullable(values);
    }

    /**
     * The names returned here must match the tables built in createTables. Any type other than
     * USER or WHITEPAGE throws IllegalArgumentException before any SQL runs.
     */
    private static String captureTableName(CaptureType type) {
        switch (type) {
            case USER:
                return "user_capture";
            case WHITEPAGE:
                return "whitepage_capture";
            default:
                throw new IllegalArgumentException("Unsupported capture type : " + type);
        }
    }

    /**
     * Pairs each capture table with its mask table. Like captureTableName, it rejects any type
     * other than USER and WHITEPAGE.
     */
    private static String maskTableName(CaptureType type) {
        switch (type) {
            case USER:
                return "user_capture_mask";
            case WHITEPAGE:
                return "whitepage_capture_mask";
            default:
                throw new IllegalArgumentException("Unsupported capture type : " + type);
        }
    }
}
