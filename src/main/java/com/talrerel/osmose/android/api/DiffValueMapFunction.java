package com.talrerel.osmose.android.api;

import com.talrerel.osmose.core.query.ValueMap;

import io.reactivex.functions.Function;

import java.util.Map;

/**
 * Wraps each changed object of a diff answer in a ValueMap with its numbers converted.
 */
final class DiffValueMapFunction implements Function {
    private static final DiffValueMapFunction INSTANCE = new DiffValueMapFunction();

    private DiffValueMapFunction() {
    }

    public static Function getInstance() {
        return INSTANCE;
    }

    @Override
    public java.lang.Object apply(java.lang.Object mapObj) {
        return new ValueMap((Map) mapObj, true);
    }
}
