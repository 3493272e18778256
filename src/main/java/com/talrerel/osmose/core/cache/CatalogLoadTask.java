/*
 * Turns a cache miss into a Callable. getCatalogById hands one to Guava's Cache.get, which calls
 * call() only when the id has no entry, and call() defers to CatalogCache.loadCatalog for that id
 * and cache.
 */
package com.talrerel.osmose.core.cache;

import com.talrerel.osmose.core.model.objects.server.Catalog;

import java.util.concurrent.Callable;

/**
 * Loads a catalog into the {@link CatalogCache} when it is missing.
 */
final class CatalogLoadTask implements Callable<Catalog> {
  private final CatalogCache catalogCache;
  private final long catalogId;

  private CatalogLoadTask(CatalogCache catalogCache, long catalogId) {
    this.catalogCache = catalogCache;
    this.catalogId = catalogId;
  }

  
  public static Callable<Catalog> create(CatalogCache catalogCache, long catalogId) {
    return new CatalogLoadTask(catalogCache, catalogId);
  }

  @Override
  public final Catalog call() {
    return CatalogCache.loadCatalog(this.catalogCache, this.catalogId);
  }
}
