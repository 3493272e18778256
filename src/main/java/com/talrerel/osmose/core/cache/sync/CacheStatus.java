/*
 * Lists the cache states; isUsable is true only for OK and REFRESH_RECOMMANDED, fixed per constant
 * through the constructor.
 */
package com.talrerel.osmose.core.cache.sync;

/** Status of cache. */
public enum CacheStatus {
  EMPTY(false),
  FILES_TO_DOWNLOAD(false),
  OK(true),
  OUTDATED(false),
  REFRESH_RECOMMANDED(true);
  private final boolean isUsable;

  CacheStatus(boolean isUsable) {
    this.isUsable = isUsable;
  }

  public final boolean isUsable() {
    return isUsable;
  }
}
