/*
 * Stores links from a dressing and zone pair to a shade, one row per server entry, mapped by an
 * inline function in observeCategories. clear() issues the CREATE TABLE statement and two indexes:
 * a composite index on zone_id then dressing_id, and a single index on shade_id. dropTable passes
 * its justData flag on to TableUtils, and no translations are declared.
 */
package com.talrerel.osmose.core.database.tables;

import com.google.common.collect.Lists;
import com.talrerel.osmose.core.cache.CacheContext;
import com.talrerel.osmose.core.query.RowValues;
import com.talrerel.osmose.core.query.TableData;
import com.talrerel.osmose.core.query.TableUtils;
import com.talrerel.osmose.core.query.ValueMap;
import com.talrerel.osmose.core.cache.sync.DatabaseCache;
import com.talrerel.osmose.core.util.Pair;

import io.reactivex.functions.Function;
import io.reactivex.Flowable;

import java.util.ArrayList;
import java.util.List;

public final class DressingShadeLinkTable extends BaseTable {

  public DressingShadeLinkTable(DatabaseCache databaseCache, CacheContext.CacheHandle handle) {
    super(databaseCache, handle);
  }

  @Override
  public String getTableName() {
    return "dressing_shade_link";
  }

  @Override
  public void clear() {
    database.connection.execute(
        "CREATE TABLE dressing_shade_link (_id INTEGER PRIMARY KEY,dressing_id INTEGER,zone_id INTEGER,shade_id INTEGER )");
    // Column order matters in the composite index. It serves filters on zone_id alone or on
    // zone_id with dressing_id, but not on dressing_id alone.
    database.connection.execute(
        "CREATE INDEX dressing_shade_link_zone_iddressing_id_idx ON dressing_shade_link(zone_id, dressing_id)");
    database.connection.execute(
        "CREATE INDEX dressing_shade_link_shade_id_idx ON dressing_shade_link(shade_id ASC)");
  }

  @Override
  protected void dropTable(boolean justData) {
    TableUtils.dropTable(database.connection, "dressing_shade_link", justData);
  }

  @Override
  public Flowable<List<TableData>> observeCategories(Flowable<ValueMap> flowable) {
    return flowable.map(
        new Function<ValueMap, List<TableData>>() {
          @Override
          public List<TableData> apply(ValueMap values) {
            List<TableData> tables = new ArrayList<>();
            List<RowValues> rows = new ArrayList<>();
            RowValues row = new RowValues();

            // All four columns are nullable ids. An absent field is stored as null rather than 0.
            row.put("_id", values.getLongOrNull("id"));
            row.put("dressing_id", values.getLongOrNull("dressing_id"));
            row.put("zone_id", values.getLongOrNull("zone_id"));
            row.put("shade_id", values.getLongOrNull("shade_id"));

            rows.add(row);
            tables.add(new TableData("dressing_shade_link", rows));
            return tables;
          }
        });
  }

  @Override
  public List<Pair<String, String>> getTranslations() {
    return Lists.newArrayList();
  }
}
