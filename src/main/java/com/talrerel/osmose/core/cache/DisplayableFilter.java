package com.talrerel.osmose.core.cache;

import com.google.common.base.Function;
import com.talrerel.osmose.core.model.objects.server.Furniture;

/** In-memory {@link Function}-implementing filter used upon furnitures. */
final class DisplayableFilter implements Function {
    /** The filter mode, see {@link FurnitureLoader.FilterMode}. */
    private final int mode;

    private DisplayableFilter(final int pMode) {
        mode = pMode;
    }

    /** Create a new filter for the given mode. */
    public static Function of(final int pMode) {
        return (new DisplayableFilter(pMode));
    }

    /** Apply the filter to the object. */
    @Override
    public Object apply(final Object pObject) {
        // Only FILTER_DISPLAYABLE passes every furniture. Any other mode value, FILTER_ALL or
        // unknown, passes only displayable ones.
        return ((FurnitureLoader.FilterMode.FILTER_DISPLAYABLE == mode) || ((Furniture) pObject).isDisplayable());
    }
}
