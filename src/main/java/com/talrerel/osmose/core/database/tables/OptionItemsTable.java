/*
 * Owns the option_items table. clear creates the table and its index, and observeCategories maps
 * incoming JSON objects to rows through OptionItemsMapper. queryByLinkTypeAndReferences reads rows
 * back for one link type, optionally narrowed by item references and categories. dropTable removes
 * the table named by getTableName, which must match the CREATE statement.
 */
package com.talrerel.osmose.core.database.tables;

import com.google.common.collect.Lists;
import com.talrerel.osmose.core.cache.CacheContext;
import com.talrerel.osmose.core.data.QueryResult;
import com.talrerel.osmose.core.cache.database.queries.OptionItemsQueries;
import com.talrerel.osmose.core.cache.model.LinkTypes;
import com.talrerel.osmose.core.query.ColumnTypes;
import com.talrerel.osmose.core.query.SqlBuilder;
import com.talrerel.osmose.core.query.TableData;
import com.talrerel.osmose.core.query.TableUtils;
import com.talrerel.osmose.core.query.ValueMap;
import com.talrerel.osmose.core.database.schema.indexes.OptionItemsIndexes;
import com.talrerel.osmose.core.cache.sync.DatabaseCache;
import com.talrerel.osmose.core.util.Pair;

import java.util.Collection;
import java.util.List;

public final class OptionItemsTable extends BaseTable implements OptionItemsQueries {

  public OptionItemsTable(DatabaseCache databaseCache, CacheContext.CacheHandle cacheHandle) {
    super(databaseCache, cacheHandle);
  }

  @Override
  public void clear() {
    // The column names match the keys that OptionItemsMapper writes.
    database.database.execute(
        "CREATE TABLE option_items ("
            + "_id INTEGER PRIMARY KEY,"
            + "link_type TEXT,"
            + "furniture_reference TEXT,"
            + "item_reference TEXT,"
            + "item_categories TEXT "
            + ")");
    // The index is created after the table because it refers to it.
    database.database.execute(OptionItemsIndexes.INDEX);
  }

  @Override
  protected void dropTable(boolean fromMemory) {
    TableUtils.dropTable(database.database, getTableName(), fromMemory);
  }

  @Override
  public io.reactivex.Flowable<List<TableData>> observeCategories(
      io.reactivex.Flowable<ValueMap> rootObject) {
    return rootObject.map(OptionItemsMapper.getInstance());
  }

  @Override
  public String getTableName() {
    return "option_items";
  }

  @Override
  public List<Pair<String, String>> getTranslations() {
    return Lists.newArrayList();
  }

  @Override
  public QueryResult queryByLinkTypeAndReferences(
      LinkTypes.LinkType linkType,
      Collection<String> itemReferences,
      Collection<String> categories) {
    // Every query filters on link_type using linkType.dbValue(), and the selected columns fix the
    // order of the column types below.
    SqlBuilder sqlBuilder =
        SqlBuilder.create(200)
            .select(
                "option_items",
                false,
                "_id",
                "item_reference",
                "item_categories",
                "furniture_reference")
            .from("option_items")
            .whereEquals("option_items", "link_type", linkType.dbValue());

    // An empty collection adds no condition, so that column goes unfiltered rather than matching
    // nothing. For example, empty itemReferences with categories ["a"] filters only by link type
    // and category.
    if (!itemReferences.isEmpty()) {
      sqlBuilder.whereIn("option_items", "item_reference", itemReferences);
    }

    if (!categories.isEmpty()) {
      sqlBuilder.whereIn("option_items", "item_categories", categories);
    }

    final String query = sqlBuilder.toString();

    // Four column types in select order: _id LONG, then item_reference, item_categories and
    // furniture_reference as STRING. The result is returned open for the caller to close.
    return database.database.query(
        query,
        ColumnTypes.ColumnType.LONG,
        ColumnTypes.ColumnType.STRING,
        ColumnTypes.ColumnType.STRING,
        ColumnTypes.ColumnType.STRING);
  }
}
