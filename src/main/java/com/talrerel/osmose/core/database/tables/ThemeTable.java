/*
 * Defines the themes table plus a TempThemeTagLinks scratch table, and answers theme searches and
 * price totals per dressing. selectThemes can filter by tag groups, search words, a single id, the
 * default flag and a dressing. For tag filtering it first fills TempThemeTagLinks with one
 * (theme_id, category) row per theme and matching group, then keeps only themes whose temp rows
 * reach the number of groups. The scratch table is shared by all calls and is emptied at the start
 * of each tag-filtered search.
 */
package com.talrerel.osmose.core.database.tables;

import com.google.common.base.Optional;
import com.google.common.collect.Lists;
import com.talrerel.osmose.core.cache.CacheContext;
import com.talrerel.osmose.core.data.QueryResult;
import com.talrerel.osmose.core.capture.database.contracts.ThemeTableContract;
import com.talrerel.osmose.core.query.ColumnTypes;
import com.talrerel.osmose.core.query.SqlBuilder;
import com.talrerel.osmose.core.query.TableData;
import com.talrerel.osmose.core.query.TableUtils;
import com.talrerel.osmose.core.query.ValueMap;
import com.talrerel.osmose.core.cache.sync.DatabaseCache;
import com.talrerel.osmose.core.model.enums.SortingOrder;
import com.talrerel.osmose.core.model.interfaces.Taggable;
import com.talrerel.osmose.core.util.Pair;

import io.reactivex.Flowable;

import java.util.List;

public final class ThemeTable extends BaseTable
    implements ThemeTableContract {

    public ThemeTable(final DatabaseCache databaseCache, final CacheContext.CacheHandle cacheHandle) {
        super(databaseCache, cacheHandle);
    }

    @Override
    public void clear() {
        // Creates both tables: selectThemes needs TempThemeTagLinks to exist before any
        // tag-filtered query runs.
        database.database.execute("CREATE TABLE themes (_id INTEGER PRIMARY KEY,name VARCHAR,reference TEXT,price INTEGER,is_default INTEGER,dressing_id INTEGER,position INTEGER )");
        database.database.execute("CREATE INDEX themes_dressing_id_idx ON themes(dressing_id ASC)");
        database.database.execute("CREATE INDEX themes_is_default_idx ON themes(is_default ASC)");
        database.database.execute("CREATE TABLE TempThemeTagLinks (_id INTEGER PRIMARY KEY,theme_id INTEGER,category INTEGER )");
        database.database.execute("CREATE INDEX TempThemeTagLinks_theme_id_idx ON TempThemeTagLinks(theme_id ASC)");
    }

    @Override
    protected void dropTable(final boolean keepCache) {
        // Drops the scratch table together with themes so the two stay in step with the tables
        // created in clear.
        TableUtils.dropTable(database.database, "themes", keepCache);
        TableUtils.dropTable(database.database, "TempThemeTagLinks", keepCache);
    }

    @Override
    public Flowable<List<TableData>> observeCategories(final Flowable<ValueMap> input) {
        return input.map(ThemeRowMapper.getInstance());
    }

    @Override
    public String getTableName() {
        return "themes";
    }

    @Override
    public List<Pair<String, String>> getTranslations() {
        return Lists.newArrayList();
    }

    @Override
    public QueryResult selectThemes(
        Optional<Long> id, long dressingId, Optional<List<List<Long>>> shadesOrTags,
        Optional<String> words, boolean defaultOnly, boolean idsOnly, SortingOrder order
    ) {
        // A present but empty list counts as no filter, so the temp table is left untouched and no
        // EXISTS clause is added.
        final boolean filterWithTags =
            shadesOrTags.isPresent() && !shadesOrTags.get().isEmpty();

        if (filterWithTags) {
            // Each tag group is stored under its own category; a theme has to match every category.
            database.database.delete("TempThemeTagLinks", null);
            SqlBuilder query = null;

            for (int i = 0; i < shadesOrTags.get().size(); i++) {
                final List<Long> shadeIds = shadesOrTags.get().get(i);

                // For group i, selects theme_id together with the literal i as the category. It
                // joins tag_links to theme_links on taggable_id = shade_id, restricted to the
                // shades taggable type, and keeps rows whose tag_id is in the group's ids. The ids
                // in each group are therefore matched as tag ids.
                final SqlBuilder tagQuery = SqlBuilder.create(60)
                    .select("theme_links", true, "theme_id")
                    .selectLiteral(i, false)
                    .from("tag_links")
                    .innerJoin(new SqlBuilder.Join(
                        "theme_links", "shade_id",
                        "tag_links", "taggable_id")
                        .andStringEquals("tag_links", "taggable_type", Taggable.TaggableType.SHADES.dbValue))
                    .whereIn("tag_links", "tag_id", shadeIds);

                // The first group's query becomes the base, and each later group is unioned onto
                // it, giving one statement for the whole insert.
                if (query == null) {
                    query = tagQuery;
                } else {
                    query.union(tagQuery);
                }
            }

            if (query != null) {
                database.database.execute(SqlBuilder.create(1000).
                    insertInto("TempThemeTagLinks", query, "theme_id", "category").
                    toString());
            }
        }

        final SqlBuilder query = SqlBuilder.create(600);

        // With idsOnly the result has exactly one LONG column, matching the single-column type
        // list built below.
        if (idsOnly) {
            query.selectCountColumn("themes", "_id", true);
        } else {
            query.select("themes", true);
        }

        query.from("themes");

        if (filterWithTags) {
            // Correlated on themes._id: temp rows are grouped by theme and the theme is kept only
            // when its row count is at least the number of groups. For example, with groups
            // [[3,4],[9]], a theme linked to a shade tagged 4 and one tagged 9 gets rows (t,0) and
            // (t,1), a count of 2, and passes. A theme whose only shade is tagged 3 gets one row
            // and fails.
            query.whereExists(SqlBuilder.create(80)
                .select("TempThemeTagLinks", true, "category")
                .from("TempThemeTagLinks")
                .whereEqualsColumn("TempThemeTagLinks", "theme_id", "themes", "_id")
                .groupBy("TempThemeTagLinks", "theme_id")
                .havingCount(SqlBuilder.Operator.MORE_OR_EQUAL, shadesOrTags.get().size()));
        }

        if (words.isPresent() && !words.get().isEmpty()) {
            // The inner joins drop themes that have no theme_links row with a matching shade. A
            // theme is kept when the words match, through LIKE, the shade name, the shade
            // reference or the theme name.
            query
                .innerJoin(new SqlBuilder.Join("theme_links", "theme_id", "themes", "_id"))
                .innerJoin(new SqlBuilder.Join("shades", "_id", "theme_links", "shade_id"))
                .whereGroup(SqlBuilder.ConditionGroup.createOr()
                    .addLikeCondition("shades", "name", words.get())
                    .addLikeCondition("shades", "reference", words.get())
                    .addLikeCondition("themes", "name", words.get())
                );
        }

        if (id.isPresent()) {
            query.whereEqualsLong("themes", "_id", id.get());
        }
        // The dressing filter is applied on every call, whatever other filters are given.
        query.whereEqualsLong("themes", "dressing_id", dressingId);

        if (defaultOnly) {
            query.whereEqualsBoolean("themes", "is_default", true);
        }

        // Any SortingOrder value not listed here sorts by name ascending. A null order throws
        // NullPointerException at this switch.
        switch (order) {
            case POSITION:
                query.orderBy("themes", "position", SqlBuilder.SortOrder.ASC);
                break;
            case NAME_DSC:
                query.orderBy("themes", "name", SqlBuilder.SortOrder.DESC);
                break;
            case PRICE_ASC:
                query.orderBy("themes", "price", SqlBuilder.SortOrder.ASC);
                break;
            case PRICE_DSC:
                query.orderBy("themes", "price", SqlBuilder.SortOrder.DESC);
                break;
            default:
                query.orderBy("themes", "name", SqlBuilder.SortOrder.ASC);
                break;
        }
        final ColumnTypes.ColumnType[] columns;

        if (idsOnly) {
            columns = new ColumnTypes.ColumnType[] {
                ColumnTypes.ColumnType.LONG
            };
        } else {
            // These must follow the themes column order from clear: _id, name, reference, price
            // (read as BIG_DECIMAL), is_default, dressing_id and position.
            columns =
                new ColumnTypes.ColumnType[] {
                    ColumnTypes.ColumnType.LONG,
                    ColumnTypes.ColumnType.STRING,
                    ColumnTypes.ColumnType.STRING,
                    ColumnTypes.ColumnType.BIG_DECIMAL,
                    ColumnTypes.ColumnType.BOOLEAN,
                    ColumnTypes.ColumnType.LONG,
                    ColumnTypes.ColumnType.LONG,
                };
        }

        return database.database.query(query.toString(),
            columns);
    }

    @Override
    public QueryResult selectPricesByDressing(long dressingId) {
        // Returns one row holding the number of themes in the dressing and the sum of their
        // prices. For example, themes priced 10, 20 and 5 give 3 and 35. With no matching themes,
        // SQL gives a count of 0 and a NULL sum.
        final String query = SqlBuilder.create(350)
            .selectCount("*", false)
            .selectSum("themes", "price")
            .from("themes")
            .whereEqualsLong("themes", "dressing_id", dressingId)
            .toString();

        return database.database.query(query,
            ColumnTypes.ColumnType.LONG,
            ColumnTypes.ColumnType.DOUBLE);
    }
}
