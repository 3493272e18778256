/*
 * Expands a List into a Flowable that emits its elements in iteration order and then completes. An
 * empty list completes at once with no items.
 */
package com.talrerel.osmose.android.api;

import io.reactivex.Flowable;
import io.reactivex.functions.Function;

import java.util.List;

public final class ListToFlowableFunction implements Function {
    private static final ListToFlowableFunction INSTANCE = new ListToFlowableFunction();

    private ListToFlowableFunction() {
    }

    public static Function getInstance() {
        return INSTANCE;
    }

    @Override
    public java.lang.Object apply(java.lang.Object listObj) {
        return Flowable.fromIterable((List) listObj);
    }
}
