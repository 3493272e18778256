/*
 * Converts the server time response, a ValueMap, into a Date built from its "date" field read as a
 * long. ObjectsLoader chains this before CacheDateFunction when no Date is cached yet.
 */
package com.talrerel.osmose.android.api;

import com.talrerel.osmose.core.query.ValueMap;
import com.talrerel.osmose.core.model.objects.server.Date;

import io.reactivex.functions.Function;

final class DateMapFunction implements Function {
    private static final DateMapFunction INSTANCE = new DateMapFunction();

    private DateMapFunction() {
    }

    public static Function getInstance() {
        return INSTANCE;
    }

    @Override
    public java.lang.Object apply(java.lang.Object mapObj) {
        return new Date(((ValueMap) mapObj).getLongOrNull("date").longValue());
    }
}
