/*
 * Wraps a raw Map into a ValueMap with the flag set to true. ObjectsLoader applies it to the
 * objects-to-remove response before reading its "ids" list.
 */
package com.talrerel.osmose.android.api;

import com.talrerel.osmose.core.query.ValueMap;

import io.reactivex.functions.Function;

import java.util.Map;

final class ObjectsMapFunction implements Function {
    private static final ObjectsMapFunction INSTANCE = new ObjectsMapFunction();

    private ObjectsMapFunction() {
    }

    public static Function getInstance() {
        return INSTANCE;
    }

    @Override
    public java.lang.Object apply(java.lang.Object mapObj) {
        return new ValueMap((Map) mapObj, true);
    }
}
