/*
 * Stores dressing configuration rows, each linking a dressing and a zone to three boolean flags.
 * observeCategories maps each server entry to one row through an inline mapper. clear() issues the
 * CREATE TABLE statement and builds single-column indexes on dressing_id and zone_id, so lookups
 * by either foreign key avoid a full scan. dropTable passes its justData flag on to TableUtils.
 * The table declares no translations.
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

public final class DressingConfigurationTable extends BaseTable {

  public DressingConfigurationTable(DatabaseCache databaseCache, CacheContext.CacheHandle handle) {
    super(databaseCache, handle);
  }

  @Override
  public String getTableName() {
    return "dressing_configuration";
  }

  @Override
  public void clear() {
    // The two indexes are built right after the table, so lookups by dressing_id or by zone_id can
    // each use their own index.
    database.connection.execute(
        "CREATE TABLE dressing_configuration (_id INTEGER PRIMARY KEY,dressing_id INTEGER,zone_id INTEGER,override BOOLEAN,filterable BOOLEAN,auto_apply_everywhere BOOLEAN )");
    database.connection.execute(
        "CREATE INDEX dressing_configuration_dressing_id_idx ON dressing_configuration(dressing_id ASC)");
    database.connection.execute(
        "CREATE INDEX dressing_configuration_zone_id_idx ON dressing_configuration(zone_id ASC)");
  }

  @Override
  protected void dropTable(boolean justData) {
    TableUtils.dropTable(database.connection, "dressing_configuration", justData);
  }

  @Override
  public Flowable<List<TableData>> observeCategories(Flowable<ValueMap> flowable) {
    return flowable.map(
        new Function<ValueMap, List<TableData>>() {
          @Override
          public List<TableData> apply(ValueMap values) {
            // Each entry yields exactly one row, wrapped in a one-element list of tables for the
            // dressing_configuration table.
            List<TableData> tables = new ArrayList<>();
            List<RowValues> rows = new ArrayList<>();
            RowValues row = new RowValues();

            // Missing id fields are stored as null.
            row.put("_id", values.getLongOrNull("id"));
            row.put("dressing_id", values.getLongOrNull("dressing_id"));
            row.put("zone_id", values.getLongOrNull("zone_id"));
            // Missing boolean fields default to false, so a row never holds a null flag.
            row.put("override", values.getBoolean("override", false));
            row.put("filterable", values.getBoolean("filterable", false));
            row.put(
                "auto_apply_everywhere", values.getBoolean("auto_apply_everywhere", false));

            rows.add(row);
            tables.add(new TableData("dressing_configuration", rows));
            return tables;
          }
        });
  }

  @Override
  public List<Pair<String, String>> getTranslations() {
    return Lists.newArrayList();
  }
}
