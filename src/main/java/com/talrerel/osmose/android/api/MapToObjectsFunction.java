/*
 * Wraps each raw Map from the server into a ValueMap with the flag set to true. fetchObjects
 * applies it to every object it emits.
 */
package com.talrerel.osmose.android.api;

import com.talrerel.osmose.core.query.ValueMap;

import io.reactivex.functions.Function;

import java.util.Map;

final class MapToObjectsFunction implements Function {
    private static final MapToObjectsFunction INSTANCE = new MapToObjectsFunction();

    private MapToObjectsFunction() {
    }

    public static Function getInstance() {
        return INSTANCE;
    }

    @Override
    public java.lang.Object apply(java.lang.Object mapObj) {
        return new ValueMap((Map) mapObj, true);
    }
}
