/*
 * Owns the options table. clear creates the table and its index, observeCategories maps incoming
 * JSON objects into rows through OptionsMapper, and queryByOptionItemIds returns every column for
 * the given option items. The column order in the CREATE statement is the order the query's column
 * type list has to follow. dropTable removes the table named by getTableName.
 */
package com.talrerel.osmose.core.database.tables;

import com.google.common.collect.Lists;
import com.talrerel.osmose.core.cache.CacheContext;
import com.talrerel.osmose.core.data.QueryResult;
import com.talrerel.osmose.core.cache.database.queries.OptionsQueries;
import com.talrerel.osmose.core.query.ColumnTypes;
import com.talrerel.osmose.core.query.SqlBuilder;
import com.talrerel.osmose.core.query.TableData;
import com.talrerel.osmose.core.query.TableUtils;
import com.talrerel.osmose.core.query.ValueMap;
import com.talrerel.osmose.core.database.schema.indexes.OptionsIndexes;
import com.talrerel.osmose.core.cache.sync.DatabaseCache;
import com.talrerel.osmose.core.util.Pair;

import java.util.Collection;
import java.util.List;

public final class OptionsTable extends BaseTable implements OptionsQueries {

  public OptionsTable(DatabaseCache databaseCache, CacheContext.CacheHandle cacheHandle) {
    super(databaseCache, cacheHandle);
  }

  @Override
  public void clear() {
    // There are seventeen columns. Adding one, or changing their order, means changing the type
    // list in queryByOptionItemIds at the same position.
    database.database.execute(
        "CREATE TABLE options ("
            + "_id INTEGER PRIMARY KEY,"
            + "option_item_id TEXT,"
            + "variant_reference TEXT,"
            + "shade_references TEXT,"
            + "c_string_1 TEXT,"
            + "c_string_2 TEXT,"
            + "c_string_3 TEXT,"
            + "c_string_4 TEXT,"
            + "c_string_5 TEXT,"
            + "c_number_1 REAL,"
            + "c_number_2 REAL,"
            + "c_number_3 REAL,"
            + "c_number_4 REAL,"
            + "c_number_5 REAL,"
            + "price REAL,"
            + "ecotax REAL,"
            + "reference TEXT "
            + ")");
    // The index is created after the table because it refers to it.
    database.database.execute(OptionsIndexes.INDEX);
  }

  @Override
  protected void dropTable(boolean fromMemory) {
    TableUtils.dropTable(database.database, getTableName(), fromMemory);
  }

  @Override
  public io.reactivex.Flowable<List<TableData>> observeCategories(
      io.reactivex.Flowable<ValueMap> rootObject) {
    return rootObject.map(OptionsMapper.getInstance());
  }

  @Override
  public String getTableName() {
    return "options";
  }

  @Override
  public List<Pair<String, String>> getTranslations() {
    return Lists.newArrayList();
  }

  @Override
  public QueryResult queryByOptionItemIds(Collection<Long> optionItemIds) {
    // Selects every options column for the rows whose option_item_id is in optionItemIds.
    final String query = SqlBuilder.create(40)
        .select("options", false)
        .from("options")
        .whereIn("options", "option_item_id", optionItemIds)
        .toString();

    // One type per column, in CREATE TABLE order: _id and option_item_id as LONG,
    // variant_reference, shade_references and c_string_1 to c_string_5 as STRING, and c_number_1
    // to c_number_5 as DOUBLE. price and ecotax follow as BIG_DECIMAL, and reference comes last as
    // STRING. The result is returned open for the caller to close.
    return database.database.query(query,
        ColumnTypes.ColumnType.LONG,
        ColumnTypes.ColumnType.LONG,
        ColumnTypes.ColumnType.STRING,
        ColumnTypes.ColumnType.STRING,
        ColumnTypes.ColumnType.STRING,
        ColumnTypes.ColumnType.STRING,
        ColumnTypes.ColumnType.STRING,
        ColumnTypes.ColumnType.STRING,
        ColumnTypes.ColumnType.STRING,
        ColumnTypes.ColumnType.DOUBLE,
        ColumnTypes.ColumnType.DOUBLE,
        ColumnTypes.ColumnType.DOUBLE,
        ColumnTypes.ColumnType.DOUBLE,
        ColumnTypes.ColumnType.DOUBLE,
        ColumnTypes.ColumnType.BIG_DECIMAL,
        ColumnTypes.ColumnType.BIG_DECIMAL,
        ColumnTypes.ColumnType.STRING);
  }
}
