/*
 * Stores links between price-configurable objects, each identified by a type string and an id, and
 * price configurations, and serves them through PriceConfigurationLinkDao. Server objects arrive
 * through observeCategories and PriceConfigurationLinkRowMapper. findByConfigurables reads back
 * the configuration ids for a batch of configurables. No translations are declared.
 */
package com.talrerel.osmose.core.database.tables;

import com.google.common.collect.Lists;
import com.talrerel.osmose.core.cache.CacheContext.CacheHandle;
import com.talrerel.osmose.core.data.QueryResult;
import com.talrerel.osmose.core.data.access.dao.PriceConfigurationLinkDao;
import com.talrerel.osmose.core.cache.sync.DatabaseCache;
import com.talrerel.osmose.core.query.ColumnTypes.ColumnType;
import com.talrerel.osmose.core.query.SqlBuilder;
import com.talrerel.osmose.core.query.TableData;
import com.talrerel.osmose.core.query.TableUtils;
import com.talrerel.osmose.core.query.ValueMap;
import com.talrerel.osmose.core.model.interfaces.PriceConfigurable;
import com.talrerel.osmose.core.util.Pair;

import io.reactivex.Flowable;

import java.util.List;

public final class PriceConfigurationLinkTable extends BaseTable
    implements PriceConfigurationLinkDao {
  public PriceConfigurationLinkTable(
      final DatabaseCache databaseCache, final CacheHandle cacheHandle) {
    super(databaseCache, cacheHandle);
  }

  @Override
  public final void clear() {
    database.database.execute(
        "CREATE TABLE price_configuration_links (_id INTEGER PRIMARY KEY,price_configurable_id INTEGER,price_configurable_type TEXT,price_configuration_id INTEGER )");
    // This composite index puts the type first, matching findByConfigurables, which filters on one
    // type and a set of ids.
    database.database.execute(
        "CREATE INDEX price_configuration_links_price_configurable_typeprice_configurable_id_idx ON price_configuration_links(price_configurable_type,price_configurable_id)");
  }

  @Override
  protected final void dropTable(final boolean ifExists) {
    TableUtils.dropTable(database.database, "price_configuration_links", ifExists);
  }

  @Override
  public final Flowable<List<TableData>> observeCategories(final Flowable<ValueMap> objects) {
    return objects.map(PriceConfigurationLinkRowMapper.instance());
  }

  @Override
  public final String getTableName() {
    return "price_configuration_links";
  }

  @Override
  public final List<Pair<String, String>> getTranslations() {
    return Lists.newArrayList();
  }

  @Override
  public final QueryResult findByConfigurables(
      final List<PriceConfigurable.PriceConfigurableInfo> configurables) {
    // Collects every id but takes the type from the first configurable only; ids 4, 9 and 12 of
    // one type produce a filter on that type's server value and price_configurable_id IN (4, 9,
    // 12).
    final List<Long> ids = Lists.newArrayListWithCapacity(configurables.size());
    String type = null;
    for (PriceConfigurable.PriceConfigurableInfo configurable : configurables) {
      // All configurables are expected to share the first one's type
      if (type == null) {
        type = configurable.type().serverValue();
      }
      ids.add(configurable.id());
    }
    // Returns the open QueryResult without closing it, so the caller must close it. It has two
    // long columns, price_configurable_id then price_configuration_id, and rows ordered by link
    // _id ascending.
    return database.database.query(
        SqlBuilder.create(40)
            .select("price_configuration_links", false, "price_configurable_id", "price_configuration_id")
            .from("price_configuration_links")
            .whereEquals("price_configuration_links", "price_configurable_type", type)
            .whereIn("price_configuration_links", "price_configurable_id", ids)
            .orderBy("price_configuration_links", "_id", SqlBuilder.SortOrder.ASC)
            .toString(),
        ColumnType.LONG,
        ColumnType.LONG);
  }
}
