package com.talrerel.osmose.core.cache;

import com.google.common.base.Function;
import com.talrerel.osmose.core.data.QueryResult;
import com.talrerel.osmose.core.model.objects.server.Furniture;

import java.util.Collections;

/** {@link Function} reading a {@link Furniture} from a query row, without parent categories. */
final class FurnitureRowFunction implements Function {
    /** Used to decode the returned {@link QueryResult}s. */
    private final FurnitureLoader loader;

    /** The temporary {@link com.talrerel.osmose.core.model.objects.server.Furniture.FurnitureTempData} that this function will re-use. */
    private final Furniture.FurnitureTempData tempData;

    /**
     * One temp data object is held for the function's lifetime and overwritten on every apply, so
     * an instance serves one cursor at a time.
     */
    private FurnitureRowFunction(final FurnitureLoader pLoader,
                                 final Furniture.FurnitureTempData pTempData) {
        loader = pLoader;
        tempData = pTempData;
    }

    /** Create a new row function. */
    public static Function of(final FurnitureLoader pLoader,
                              Furniture.FurnitureTempData pTempData) {
        return (new FurnitureRowFunction(pLoader, pTempData));
    }

    /** Apply the transformation to construct the object from the given {@link QueryResult}. */
    @Override
    public Object apply(final Object pResult) {
        // The empty category map leaves every parent absent.
        return (loader.readFurniture(tempData, (QueryResult) pResult, Collections.emptyMap()));
    }
}
