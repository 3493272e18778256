package com.talrerel.osmose.core.cache;

/** {@link AbstractCache} for the Ecolix options, reached through its context's session. */
public final class EcolixOptionCache extends AbstractCache {

    public EcolixOptionCache(CacheContext context) {
        super(context);
    }
}
