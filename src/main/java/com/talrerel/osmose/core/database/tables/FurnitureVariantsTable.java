/*
 * Owns the furniture_variants table. clear creates it, observeCategories maps incoming JSON
 * objects into rows through FurnitureVariantsMapper, and dropTable removes the table named by
 * getTableName. Its rows are read through the join in
 * FurnitureVariantsLinkTable.queryLinksByFurnitureIds, whose column types follow the column order
 * given here.
 */
package com.talrerel.osmose.core.database.tables;

import com.google.common.collect.Lists;
import com.talrerel.osmose.core.cache.CacheContext;
import com.talrerel.osmose.core.query.TableData;
import com.talrerel.osmose.core.query.TableUtils;
import com.talrerel.osmose.core.query.ValueMap;
import com.talrerel.osmose.core.cache.sync.DatabaseCache;
import com.talrerel.osmose.core.util.Pair;

import java.util.List;

public final class FurnitureVariantsTable extends BaseTable {

  public FurnitureVariantsTable(
      final DatabaseCache databaseCache, final CacheContext.CacheHandle cacheHandle) {
    super(databaseCache, cacheHandle);
  }

  @Override
  public void clear() {
    // No index is created here, unlike the link table. The order _id, reference, name, position is
    // the order in which the join's column types read these columns.
    database.database.execute(
        "CREATE TABLE furniture_variants ("
            + "_id INTEGER PRIMARY KEY,"
            + "reference TEXT,"
            + "name TEXT,"
            + "position INTEGER "
            + ")");
  }

  @Override
  protected void dropTable(final boolean fromMemory) {
    TableUtils.dropTable(database.database, getTableName(), fromMemory);
  }

  @Override
  public io.reactivex.Flowable<List<TableData>> observeCategories(
      final io.reactivex.Flowable<ValueMap> rootObject) {
    return rootObject.map(FurnitureVariantsMapper.getInstance());
  }

  @Override
  public String getTableName() {
    return "furniture_variants";
  }

  @Override
  public List<Pair<String, String>> getTranslations() {
    // This table reports no translation pairs.
    return Lists.newArrayList();
  }
}
