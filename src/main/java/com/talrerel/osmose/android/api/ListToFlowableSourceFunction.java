/*
 * Same List-to-Flowable expansion as ListToFlowableFunction, but package-private.
 * ApiRequests.fetchObjects uses it with concatMap so a list response becomes one item per element,
 * keeping server order.
 */
package com.talrerel.osmose.android.api;

import io.reactivex.Flowable;
import io.reactivex.functions.Function;

import java.util.List;

final class ListToFlowableSourceFunction implements Function {
    private static final ListToFlowableSourceFunction INSTANCE = new ListToFlowableSourceFunction();

    private ListToFlowableSourceFunction() {
    }

    public static Function getInstance() {
        return INSTANCE;
    }

    @Override
    public java.lang.Object apply(java.lang.Object listObj) {
        return Flowable.fromIterable((List) listObj);
    }
}
