package com.talrerel.osmose.core.cache;

import com.talrerel.osmose.core.cache.AbstractCache;
import com.talrerel.osmose.core.cache.CacheContext;

/**
 * Holds only the context given to AbstractCache and adds no members.
 */
public final class AccessoryCache extends AbstractCache {

  /**
   * Simple constructor.
   *
   * @param context database context
   */
  public AccessoryCache(final CacheContext context) {
    super(context);
  }
}
