package com.talrerel.osmose.core.database.tables;

import com.google.common.collect.Lists;
import com.talrerel.osmose.core.cache.CacheContext;
import com.talrerel.osmose.core.query.TableData;
import com.talrerel.osmose.core.query.TableUtils;
import com.talrerel.osmose.core.query.ValueMap;
import com.talrerel.osmose.core.cache.sync.DatabaseCache;
import com.talrerel.osmose.core.util.Pair;

import java.util.List;

/**
 * Furniture variants, one row per incoming value map; reference and name are free text and
 * position is an integer.
 */
public final class FurnitureVariantsTable extends BaseTable {

  public FurnitureVariantsTable(
      final DatabaseCache databaseCache, final CacheContext.CacheHandle cacheHandle) {
    super(databaseCache, cacheHandle);
  }

  @Override
  public void clear() {
    databaseCache.database.execute(
        "CREATE TABLE furniture_variants ("
            + "_id INTEGER PRIMARY KEY,"
            + "reference TEXT,"
            + "name TEXT,"
            + "position INTEGER "
            + ")");
  }

  @Override
  protected void dropTable(final boolean fromMemory) {
    TableUtils.dropTable(databaseCache.database, getTableName(), fromMemory);
  }

  @Override
  public io.b.f_2<List<TableData>> observeCategories(
      final io.b.f_2<ValueMap> rootObject) {
    // Each value map becomes exactly one TableData through the shared mapper.
    return rootObject.d(FurnitureVariantsMapper.getInstance());
  }

  @Override
  public String getTableName() {
    return "furniture_variants";
  }

  @Override
  public List<Pair<String, String>> getTranslations() {
    // This table adds no pairs.
    return Lists.newArrayList();
  }
}
