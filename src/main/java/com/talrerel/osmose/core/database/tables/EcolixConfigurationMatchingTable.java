/*
 * Owns the ecolix_configuration_matching table, which links a furniture and a theme to an ecolix
 * option. Entries are turned into rows by the shared EcolixConfigurationMatchingRowsMapper.
 * clear() issues the CREATE TABLE statement, then runs EcolixMatchingSql.STATEMENT. dropTable
 * passes its justData flag on to TableUtils, and no translations are declared.
 */
package com.talrerel.osmose.core.database.tables;

import com.google.common.collect.Lists;
import com.talrerel.osmose.core.cache.CacheContext;
import com.talrerel.osmose.core.query.TableData;
import com.talrerel.osmose.core.query.TableUtils;
import com.talrerel.osmose.core.query.ValueMap;
import com.talrerel.osmose.core.database.sql.statements.EcolixMatchingSql;
import com.talrerel.osmose.core.cache.sync.DatabaseCache;
import com.talrerel.osmose.core.util.Pair;

import io.reactivex.Flowable;

import java.util.List;

public final class EcolixConfigurationMatchingTable extends BaseTable {

  public EcolixConfigurationMatchingTable(DatabaseCache databaseCache, CacheContext.CacheHandle handle) {
    super(databaseCache, handle);
  }

  @Override
  public String getTableName() {
    return "ecolix_configuration_matching";
  }

  @Override
  public void clear() {
    database.connection.execute(
        "CREATE TABLE ecolix_configuration_matching (_id INTEGER PRIMARY KEY,furniture_id INTEGER,theme_id INTEGER,ecolix_option_id INTEGER )");
    // Runs only after the CREATE TABLE statement, since it operates on this table.
    database.connection.execute(EcolixMatchingSql.STATEMENT);
  }

  @Override
  protected void dropTable(boolean justData) {
    TableUtils.dropTable(database.connection, "ecolix_configuration_matching", justData);
  }

  @Override
  public Flowable<List<TableData>> observeCategories(Flowable<ValueMap> flowable) {
    // Each incoming entry becomes a one-row list for this table.
    return flowable.map(EcolixConfigurationMatchingRowsMapper.getInstance());
  }

  @Override
  public List<Pair<String, String>> getTranslations() {
    return Lists.newArrayList();
  }
}
