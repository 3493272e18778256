/*
 * Stateless RxJava combiner that builds a Pair from a List and a PartGroup.
 */
package com.talrerel.osmose.core.configurator;

import com.talrerel.osmose.core.app.engine.parts.PartGroup;
import com.talrerel.osmose.core.util.Pair;

import io.reactivex.functions.BiFunction;

import java.util.List;

/** Creates a pair using 2 references. */
final class PairCombiner implements BiFunction {
  private static final PairCombiner INSTANCE = new PairCombiner();

  private PairCombiner() {}

  /** @return the singleton instance. */
  public static BiFunction getInstance() {
    return INSTANCE;
  }

  @Override
  public final Object apply(final Object first, final Object second) {
    // Argument order matters: first must be a List and second a PartGroup, otherwise the casts
    // throw ClassCastException.
    return new Pair<>((List) first, (PartGroup) second);
  }
}
