package com.talrerel.osmose.core.database.tables;

import com.google.common.collect.Lists;
import com.talrerel.osmose.core.data.CacheManager.CacheHandle;
import com.talrerel.osmose.core.data.QueryResult;
import com.talrerel.osmose.core.data.access.dao.PriceConfigurationDao;
import com.talrerel.osmose.core.cache.sync.DatabaseCache;
import com.talrerel.osmose.core.database.utils.DatabaseCursor.ColumnType;
import com.talrerel.osmose.core.query.SqlBuilder;
import com.talrerel.osmose.core.query.TableData;
import com.talrerel.osmose.core.query.TableUtils;
import com.talrerel.osmose.core.query.ValueMap;
import com.talrerel.osmose.core.util.Pair;

import io.b.f_2;

import java.util.List;

/**
 * Each price configuration pairs a variable with an application, both stored in their server form.
 */
public final class PriceConfigurationTable extends BaseTable
    implements PriceConfigurationDao {
  public PriceConfigurationTable(final DatabaseCache databaseCache, final CacheHandle cacheHandle) {
    super(databaseCache, cacheHandle);
  }

  @Override
  public final void clear() {
    databaseCache.database.execute(
        "CREATE TABLE price_configuration (_id INTEGER PRIMARY KEY,variable TEXT,application TEXT )");
  }

  @Override
  protected final void dropTable(final boolean ifExists) {
    TableUtils.dropTable(databaseCache.database, "price_configuration", ifExists);
  }

  @Override
  public final f_2<List<TableData>> observeCategories(final f_2<ValueMap> objects) {
    return objects.d(PriceConfigurationRowMapper.instance());
  }

  @Override
  public final String getTableName() {
    return "price_configuration";
  }

  @Override
  public final List<Pair<String, String>> getTranslations() {
    return Lists.newArrayList();
  }

  @Override
  public final QueryResult findById(final long listId) {
    return databaseCache.database.query(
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
