package com.talrerel.osmose.core.cache;

import com.talrerel.osmose.core.cache.AbstractCache;
import com.talrerel.osmose.core.cache.CacheContext;
import com.talrerel.osmose.core.cache.sync.DatabaseCache;
import com.talrerel.osmose.core.data.QueryResult;
import com.talrerel.osmose.core.model.enums.furniture.AccessoryConfig;
import com.talrerel.osmose.core.query.ColumnTypes.ColumnType;

/**
 * Tells which furnitures and assemblies have accessories in the catalog cache.
 */
public final class AccessoryCache extends AbstractCache {

  /** The catalog cache database the accessory links are read from. */
  public final DatabaseCache database;

  /**
   * Simple constructor.
   *
   * @param context database context
   */
  public AccessoryCache(final CacheContext context) {
    super(context);
    database = context.catalogDatabase;
  }

  /** Whether accessories are linked to the furniture with the legacy relationships. */
  public boolean hasAccessories(final long furnitureId) {
    return hasRows("SELECT COUNT(*) FROM accessory_relationships WHERE furniture_id = ?", furnitureId);
  }

  /** How accessories are chosen for an assembly: among its linked accessories, if it has any. */
  public AccessoryConfig configFor(final long assemblyId) {
    return hasRows("SELECT COUNT(*) FROM assembly_link WHERE assembly_id = ?", assemblyId)
        ? AccessoryConfig.MULTIPLE_ACCESSORIES
        : AccessoryConfig.NO_CONFIG;
  }

  private boolean hasRows(final String countQuery, final long id) {
    final QueryResult count = database.database.query(
        countQuery, new String[] {String.valueOf(id)}, ColumnType.LONG);
    try {
      return count.moveToNext() && count.getLong(0) > 0;
    } finally {
      count.close();
    }
  }
}
