package com.talrerel.osmose.core.cache.sync;

import io.reactivex.functions.Function;

import java.io.File;

/**
 * Call delete file for a {@link File}, convert the boolean to a long.
 */
public final class DeleteFileFunction implements Function<File, Long> {
  /**
   * Stateless, so one shared instance serves every caller.
   */
  private static final DeleteFileFunction INSTANCE = new DeleteFileFunction();

  private DeleteFileFunction() {}

  public static Function<File, Long> getInstance() {
    return INSTANCE;
  }

  @Override
  public final Long apply(final File file) {
    // Returns 1 only when an existing file was deleted, otherwise 0. Summing the results gives the
    // number of deleted files.
    return (file.exists() && file.delete()) ? 1L : 0L;
  }
}
