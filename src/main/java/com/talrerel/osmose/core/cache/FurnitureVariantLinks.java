package com.talrerel.osmose.core.cache;

import com.talrerel.osmose.core.cache.AbstractCache;
import com.talrerel.osmose.core.cache.CacheContext;

/** {@link AbstractCache} for the links between furnitures and their variants. */
public final class FurnitureVariantLinks
        extends AbstractCache {
    /** Simple {@link AbstractCache} class constructor. */
    public FurnitureVariantLinks(CacheContext pCacheContext) {
        // This cache holds no state beyond the context; fillDetails uses it only to reach the
        // variant link queries.
        super(pCacheContext);
    }
}
