/*
 * A shared, stateless RxJava function that turns the list of values a table removed into its size,
 * so an empty list counts as zero.
 */
package com.talrerel.osmose.core.database.tables.sync;

import io.reactivex.functions.Function;

import java.util.List;

/**
 * The number of objects a table removed.
 */
public final class RemovalCountFunction implements Function<List<Long>, Long> {

    private static final RemovalCountFunction INSTANCE = new RemovalCountFunction();

    public static RemovalCountFunction getInstance() {
        return INSTANCE;
    }

    @Override
    public Long apply(final List<Long> removed) {
        return (long) removed.size();
    }
}
