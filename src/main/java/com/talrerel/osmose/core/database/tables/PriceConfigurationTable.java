/*
 * Holds the price_configuration table, in which each row is an id with variable and application
 * strings, and exposes it through PriceConfigurationDao. Rows come from server objects mapped by
 * PriceConfigurationRowMapper, and findById reads one back.
 */
package com.talrerel.osmose.core.database.tables;

import com.google.common.collect.Lists;
import com.talrerel.osmose.core.cache.CacheContext.CacheHandle;
import com.talrerel.osmose.core.data.QueryResult;
import com.talrerel.osmose.core.data.access.dao.PriceConfigurationDao;
import com.talrerel.osmose.core.cache.sync.DatabaseCache;
import com.talrerel.osmose.core.query.ColumnTypes.ColumnType;
import com.talrerel.osmose.core.query.SqlBuilder;
import com.talrerel.osmose.core.query.TableData;
import com.talrerel.osmose.core.query.TableUtils;
import com.talrerel.osmose.core.query.ValueMap;
import com.talrerel.osmose.core.util.Pair;

import io.reactivex.Flowable;

import java.util.List;

public final class PriceConfigurationTable extends BaseTable
    implements PriceConfigurationDao {
  public PriceConfigurationTable(final DatabaseCache databaseCache, final CacheHandle cacheHandle) {
    super(databaseCache, cacheHandle);
  }

  @Override
  public final void clear() {
    // Only the table is created, with no secondary index, since the only lookup here, findById,
    // goes through the _id primary key.
    database.database.execute(
        "CREATE TABLE price_configuration (_id INTEGER PRIMARY KEY,variable TEXT,application TEXT )");
  }

  @Override
  protected final void dropTable(final boolean ifExists) {
    TableUtils.dropTable(database.database, "price_configuration", ifExists);
  }

  @Override
  public final Flowable<List<TableData>> observeCategories(final Flowable<ValueMap> objects) {
    return objects.map(PriceConfigurationRowMapper.instance());
  }

  @Override
  public final String getTableName() {
    return "price_configuration";
  }

  @Override
  public final List<Pair<String, String>> getTranslations() {
    return Lists.newArrayList();
  }

  /**
   * Returns an open cursor for the row whose _id equals listId. Its columns are _id, variable and
   * application, typed long, string and string. Because _id is the primary key it yields at most
   * one row, and the caller must close it.
   */
  @Override
  public final QueryResult findById(final long listId) {
    return database.database.query(
        SqlBuilder.create(40)
            .select("price_configuration", false)
            .from("price_configuration")
            .whereEqualsLong("price_configuration", "_id", listId)
            .orderBy("price_configuration", "_id", SqlBuilder.SortOrder.ASC)
            .toString(),
        ColumnType.LONG,
        ColumnType.STRING,
        ColumnType.STRING);
  }
}
