package com.talrerel.osmose.core.cache.sync;

import com.talrerel.osmose.core.content.download.DownloadMode;
import com.talrerel.osmose.core.e.function.Transform;

/**
 * Implemented by DatabaseCache, which derives the status from categories, pending files and
 * refresh dates.
 */
public interface CacheChecker {
  /**
   * Gets status.
   *
   * @param downloadMode the download mode
   * @return the cache status.
   */
  CacheStatus getStatus(DownloadMode downloadMode);

  /**
   * Refreshes the cached tables.
   *
   * @param errorHandler receives any error thrown during the refresh
   */
  void refresh(Transform<Throwable> errorHandler);
}
