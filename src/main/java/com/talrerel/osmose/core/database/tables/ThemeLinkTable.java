/*
 * Defines the theme_links table, which ties a theme and a zone to a shade. It creates the table,
 * maps incoming data through the shared ThemeLinkRowMapper, and answers selectByThemeIds by
 * joining each link to its shade. Indexes on theme_id and zone_id back filters on those columns.
 */
package com.talrerel.osmose.core.database.tables;

import com.google.common.collect.Lists;
import com.talrerel.osmose.core.cache.CacheContext;
import com.talrerel.osmose.core.data.QueryResult;
import com.talrerel.osmose.core.capture.database.contracts.ThemeLinkTableContract;
import com.talrerel.osmose.core.query.ColumnTypes;
import com.talrerel.osmose.core.query.SqlBuilder;
import com.talrerel.osmose.core.query.TableData;
import com.talrerel.osmose.core.query.TableUtils;
import com.talrerel.osmose.core.query.ValueMap;
import com.talrerel.osmose.core.cache.sync.DatabaseCache;
import com.talrerel.osmose.core.util.Pair;

import io.reactivex.Flowable;

import java.util.Collection;
import java.util.List;

public final class ThemeLinkTable extends BaseTable
    implements ThemeLinkTableContract {

    public ThemeLinkTable(final DatabaseCache databaseCache, final CacheContext.CacheHandle cacheHandle) {
        super(databaseCache, cacheHandle);
    }

    @Override
    public void clear() {
        // Only theme_id and zone_id are indexed; shade_id is used as a join key against shades but
        // has no index of its own.
        database.database.execute("CREATE TABLE theme_links (_id INTEGER PRIMARY KEY,theme_id INTEGER,zone_id INTEGER,shade_id INTEGER )");
        database.database.execute("CREATE INDEX theme_links_theme_id_idx ON theme_links(theme_id ASC)");
        database.database.execute("CREATE INDEX theme_links_zone_id_idx ON theme_links(zone_id ASC)");
    }

    @Override
    protected void dropTable(final boolean keepCache) {
        TableUtils.dropTable(database.database, "theme_links", keepCache);
    }

    @Override
    public Flowable<List<TableData>> observeCategories(final Flowable<ValueMap> input) {
        return input.map(ThemeLinkRowMapper.getInstance());
    }

    @Override
    public String getTableName() {
        return "theme_links";
    }

    @Override
    public List<Pair<String, String>> getTranslations() {
        return Lists.newArrayList();
    }

    @Override
    public QueryResult selectByThemeIds(Collection<Long> themeIds) {
        // Selects every theme_links column, then shades.reference and shades.categories. Because
        // the join is an inner join, a link whose shade_id has no matching row in shades is left
        // out of the result.
        final String query = SqlBuilder.create(300)
            .select("theme_links", true)
            .select("shades", false, "reference", "categories")
            .from("theme_links")
            .innerJoin(new SqlBuilder.Join("shades", "_id", "theme_links", "shade_id"))
            .whereIn("theme_links", "theme_id", themeIds).toString();
        // The column types must follow the select order: four LONGs for _id, theme_id, zone_id and
        // shade_id, then two STRINGs for reference and categories. Reordering either the select or
        // this list would misread the columns.
        return database.database.query(query,
            ColumnTypes.ColumnType.LONG,
            ColumnTypes.ColumnType.LONG,
            ColumnTypes.ColumnType.LONG,
            ColumnTypes.ColumnType.LONG,
            ColumnTypes.ColumnType.STRING,
            ColumnTypes.ColumnType.STRING);
    }
}
