/*
 * Maps a ValueMap to a Json value built from its "endpoint" and "file_url" string fields, in that
 * argument order. The shared singleton holds no state.
 */
package com.talrerel.osmose.android.api;

import com.talrerel.osmose.core.query.ValueMap;
import com.talrerel.osmose.core.model.objects.server.Json;

import io.reactivex.functions.Function;

public final class JsonMapFunction implements Function {
    private static final JsonMapFunction INSTANCE = new JsonMapFunction();

    private JsonMapFunction() {
    }

    public static Function getInstance() {
        return INSTANCE;
    }

    @Override
    public java.lang.Object apply(java.lang.Object valueObj) {
        ValueMap map = (ValueMap) valueObj;
        return new Json(map.getStringOrNull("endpoint"), map.getStringOrNull("file_url"));
    }
}
