/*
 * Identity cast used with flatMap in ObjectsLoader, so the Flowable built inside withLatestFrom is
 * subscribed and its items are emitted in the outer stream.
 */
package com.talrerel.osmose.android.api;

import io.reactivex.Flowable;
import io.reactivex.functions.Function;

final class FlowableUnwrapFunction implements Function {
    private static final FlowableUnwrapFunction INSTANCE = new FlowableUnwrapFunction();

    private FlowableUnwrapFunction() {
    }

    public static Function getInstance() {
        return INSTANCE;
    }

    @Override
    public java.lang.Object apply(java.lang.Object observableObj) {
        return (Flowable) observableObj;
    }
}
