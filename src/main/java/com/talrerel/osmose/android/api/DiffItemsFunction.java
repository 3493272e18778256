package com.talrerel.osmose.android.api;

import io.reactivex.Flowable;
import io.reactivex.functions.Function;

import java.util.List;

/**
 * Emits the changed objects of a diff answer one by one, in order.
 */
final class DiffItemsFunction implements Function {
    private static final DiffItemsFunction INSTANCE = new DiffItemsFunction();

    private DiffItemsFunction() {
    }

    public static Function getInstance() {
        return INSTANCE;
    }

    @Override
    public java.lang.Object apply(java.lang.Object listObj) {
        return Flowable.fromIterable((List) listObj);
    }
}
