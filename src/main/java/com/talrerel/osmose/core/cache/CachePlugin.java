package com.talrerel.osmose.core.cache;

/**
 * The platform's settings of the catalog cache, handed in at start (the Android platform's
 * CacheSettings).
 */
public interface CachePlugin {

    /** Days after which the catalog cache is outdated. */
    long getDaysBeforeOutdated();
}
