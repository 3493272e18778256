package com.talrerel.osmose.core.cache;

import com.google.common.base.Function;
import com.talrerel.osmose.core.data.QueryResult;
import com.talrerel.osmose.core.model.objects.server.Furniture;

import java.util.Map;

/** {@link Function} reading a {@link Furniture} from a query row, resolving its parent from in-memory categories. */
final class CategorizedFurnitureRowFunction implements Function {
    /** Used to decode the returned {@link QueryResult}s. */
    private final FurnitureLoader loader;

    /** The temporary {@link com.talrerel.osmose.core.model.objects.server.Furniture.FurnitureTempData} that this function will re-use. */
    private final Furniture.FurnitureTempData tempData;

    /** The categories by identifier. */
    private final Map categories;

    private CategorizedFurnitureRowFunction(final FurnitureLoader pLoader,
                                            final Furniture.FurnitureTempData pTempData,
                                            final Map pCategories) {
        loader = pLoader;
        tempData = pTempData;
        // The map is kept by reference, so later changes to it are seen by later rows. The temp
        // data is overwritten on each apply.
        categories = pCategories;
    }

    /** Create a new row function. */
    public static Function of(final FurnitureLoader pLoader,
                              final Furniture.FurnitureTempData pTempData,
                              final Map pCategories) {
        return (new CategorizedFurnitureRowFunction(pLoader, pTempData, pCategories));
    }

    /** Apply the transformation to construct the object from the given {@link QueryResult}. */
    @Override
    public Object apply(final Object pResult) {
        // Rows whose parent id is not a key of the map get an absent parent.
        return (loader.readFurniture(tempData, (QueryResult) pResult, categories));
    }
}
