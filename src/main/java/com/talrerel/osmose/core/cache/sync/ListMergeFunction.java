/*
 * A single shared instance that appends each next list of ids to the accumulating list and returns
 * that same list; the first argument is modified in place, so it must be a mutable list.
 */
package com.talrerel.osmose.core.cache.sync;

import io.reactivex.functions.BiFunction;

import java.util.ArrayList;
import java.util.List;

public final class ListMergeFunction
    implements BiFunction<ArrayList<Long>, List<Long>, ArrayList<Long>> {
  private static final ListMergeFunction INSTANCE = new ListMergeFunction();

  private ListMergeFunction() {}

  public static BiFunction<ArrayList<Long>, List<Long>, ArrayList<Long>> getInstance() {
    return INSTANCE;
  }

  @Override
  public final ArrayList<Long> apply(
      final ArrayList<Long> currentDeletedList,
      final List<Long> nextDeletedList
  ) {
    currentDeletedList.addAll(nextDeletedList);
    return currentDeletedList;
  }
}
