/*
 * Holds the single-row version table of app settings flags and URLs, filled from incoming data and
 * read back with selectAll. observeCategories rejects any input whose version field is not 4 by
 * throwing BadVersionException carrying the incoming error message. Caching is turned off, and
 * whether the table is allowed is delegated to VersionUtils settings.
 */
package com.talrerel.osmose.core.database.tables;

import com.google.common.collect.Lists;
import com.talrerel.osmose.core.cache.CacheContext;
import com.talrerel.osmose.core.data.QueryResult;
import com.talrerel.osmose.core.capture.database.contracts.VersionTableContract;
import com.talrerel.osmose.core.database.VersionUtils;
import com.talrerel.osmose.core.query.ColumnTypes;
import com.talrerel.osmose.core.query.RowValues;
import com.talrerel.osmose.core.query.SqlBuilder;
import com.talrerel.osmose.core.query.TableData;
import com.talrerel.osmose.core.query.TableUtils;
import com.talrerel.osmose.core.query.ValueMap;
import com.talrerel.osmose.core.cache.sync.DatabaseCache;
import com.talrerel.osmose.core.model.exceptions.BadVersionException;
import com.talrerel.osmose.core.util.Pair;

import io.reactivex.functions.Function;
import io.reactivex.Flowable;

import java.util.ArrayList;
import java.util.List;

public final class VersionTable extends BaseTable
    implements VersionTableContract {

    public VersionTable(final DatabaseCache databaseCache, final CacheContext.CacheHandle cacheHandle) {
        super(databaseCache, cacheHandle);
    }

    @Override
    public void clear() {
        // The types read in selectAll follow this column order, so adding or moving a column here
        // needs the same change there.
        database.database.execute("CREATE TABLE version (_id INTEGER PRIMARY KEY,displayed_marker_url VARCHAR,marker_url VARCHAR,video_url VARCHAR,display_advanced_settings BOOLEAN,display_cart BOOLEAN,display_main_categories BOOLEAN,display_poic BOOLEAN,display_poii BOOLEAN,display_primary_button BOOLEAN,projects BOOLEAN,display_secondary_button BOOLEAN,display_web_link_in_3d BOOLEAN,display_wip BOOLEAN,ar_on_room BOOLEAN,interactive_menu BOOLEAN,multimeuble BOOLEAN,multimeuble_without_room BOOLEAN,enable_physics BOOLEAN,enable_poi_hiding BOOLEAN,pro_app BOOLEAN,allow_user_captures BOOLEAN )");
    }

    @Override
    protected void dropTable(final boolean keepCache) {
        TableUtils.dropTable(database.database, "version", keepCache);
    }

    @Override
    public boolean isAllowed() {
        return VersionUtils.instance.settings.isAllowed();
    }

    @Override
    public boolean isCacheEnabled() {
        // Returning false turns off caching for this table, unlike the tables that keep the
        // BaseTable behaviour.
        return false;
    }

    @Override
    public Flowable<List<TableData>> observeCategories(final Flowable<ValueMap> input) {
        return input.map(new Function<ValueMap, List<TableData>>() {
            @Override
            public List<TableData> apply(final ValueMap input) {
                // reset(false) runs on every emission before the version check, so it also runs
                // when the input is then rejected.
                reset(false);

                final List<TableData> result = new ArrayList<>();
                final List<RowValues> rows = new ArrayList<>();
                final RowValues columnsMap = new RowValues();
                // The id is fixed at 1, so every accepted input describes the same single row.
                columnsMap.put("_id", 1);

                Long version = input.getLongOrNull("version");
                String message = input.getStringOrNull("error_message_for_version");

                // The null test comes first because comparing a null Long with 4l would unbox it
                // and throw NullPointerException. Throwing inside map ends the Flowable with an
                // error, so a version-3 input stops the stream and no row is produced.
                if (version == null || version != 4l) {
                    throw new BadVersionException(message);
                }

                columnsMap.put("displayed_marker_url", input.getStringOrNull("displayed_marker_url"));
                columnsMap.put("marker_url", input.getStringOrNull("marker_url"));
                columnsMap.put("video_url", input.getStringOrNull("video_url"));
                columnsMap.put("display_advanced_settings", input.getBoolean("display_advanced_settings", false));
                // Defaults are not uniform: with an accepted input that has no flag keys,
                // display_cart, display_poic, display_poii, both button flags, ar_on_room,
                // interactive_menu and multimeuble_without_room become true, and the rest become
                // false.
                columnsMap.put("display_cart", input.getBoolean("display_cart", true));
                columnsMap.put("display_main_categories", input.getBoolean("display_main_categories", false));
                columnsMap.put("display_poic", input.getBoolean("display_poic", true));
                columnsMap.put("display_poii", input.getBoolean("display_poii", true));
                columnsMap.put("display_primary_button", input.getBoolean("display_primary_button", true));
                columnsMap.put("projects", input.getBoolean("projects", false));
                columnsMap.put("display_secondary_button", input.getBoolean("display_secondary_button", true));
                columnsMap.put("display_web_link_in_3d", input.getBoolean("display_web_link_in_3d", false));
                columnsMap.put("display_wip", input.getBoolean("display_wip", false));
                columnsMap.put("ar_on_room", input.getBoolean("ar_on_room", true));
                columnsMap.put("interactive_menu", input.getBoolean("interactive_menu", true));
                columnsMap.put("multimeuble", input.getBoolean("multimeuble", false));
                columnsMap.put("multimeuble_without_room", input.getBoolean("multimeuble_without_room", true));
                columnsMap.put("enable_physics", input.getBoolean("enable_physics", false));
                columnsMap.put("enable_poi_hiding", input.getBoolean("enable_poi_hiding", false));
                columnsMap.put("pro_app", input.getBoolean("pro_app", false));
                columnsMap.put("allow_user_captures", input.getBoolean("allow_user_captures", false));

                rows.add(columnsMap);
                final TableData tableData = new TableData("version", rows);
                result.add(tableData);
                return result;
            }
        });
    }

    @Override
    public String getTableName() {
        return "version";
    }

    @Override
    public List<Pair<String, String>> getTranslations() {
        return Lists.newArrayList();
    }

    @Override
    public QueryResult selectAll() {
        // Reads every column of the version table; accepted inputs only ever write the row with
        // _id 1.
        final SqlBuilder query = SqlBuilder.create(30)
            .select("version", false)
            .from("version");
        // Types follow the column order in clear: one LONG for _id, three STRINGs for the URL
        // columns, then a BOOLEAN for each flag column.
        return database.database.query(query.toString(),
            ColumnTypes.ColumnType.LONG,
            ColumnTypes.ColumnType.STRING,
            ColumnTypes.ColumnType.STRING,
            ColumnTypes.ColumnType.STRING,
            ColumnTypes.ColumnType.BOOLEAN,
            ColumnTypes.ColumnType.BOOLEAN,
            ColumnTypes.ColumnType.BOOLEAN,
            ColumnTypes.ColumnType.BOOLEAN,
            ColumnTypes.ColumnType.BOOLEAN,
            ColumnTypes.ColumnType.BOOLEAN,
            ColumnTypes.ColumnType.BOOLEAN,
            ColumnTypes.ColumnType.BOOLEAN,
            ColumnTypes.ColumnType.BOOLEAN,
            ColumnTypes.ColumnType.BOOLEAN,
            ColumnTypes.ColumnType.BOOLEAN,
            ColumnTypes.ColumnType.BOOLEAN,
            ColumnTypes.ColumnType.BOOLEAN,
            ColumnTypes.ColumnType.BOOLEAN,
            ColumnTypes.ColumnType.BOOLEAN,
            ColumnTypes.ColumnType.BOOLEAN,
            ColumnTypes.ColumnType.BOOLEAN,
            ColumnTypes.ColumnType.BOOLEAN);
    }
}
