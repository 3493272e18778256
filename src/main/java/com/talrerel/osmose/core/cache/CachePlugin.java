package com.talrerel.osmose.core.cache;

/**
 * The platform's settings of the catalog cache, handed in at start (the Android platform's
 * CacheSettings).
 */
public interface CachePlugin {

    /** Days after which the catalog cache is outdated. */
    long getDaysBeforeOutdated();

    /** Whether the app runs in store mode (a platform setting; off unless the platform says so). */
    default boolean isStoreMode() {
        return false;
    }

    /** Whether the catalog is read from the server's static JSON files (off unless the platform says so). */
    default boolean useCachedJson() {
        return false;
    }
}
