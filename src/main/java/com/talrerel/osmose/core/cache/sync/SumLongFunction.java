/*
 * A single shared instance adding two Long values after unboxing, so a null argument throws
 * NullPointerException and overflow wraps as long arithmetic does.
 */
package com.talrerel.osmose.core.cache.sync;

import io.reactivex.functions.BiFunction;

/**
 * Adds two {@link Long} and return a {@link Long}
 */
public final class SumLongFunction implements BiFunction<Long, Long, Long> {
  private static final SumLongFunction INSTANCE = new SumLongFunction();

  private SumLongFunction() {}

  public static BiFunction<Long, Long, Long> getInstance() {
    return INSTANCE;
  }

  @Override
  public final Long apply(final Long number1, final Long number2) {
    return number1 + number2;
  }
}
