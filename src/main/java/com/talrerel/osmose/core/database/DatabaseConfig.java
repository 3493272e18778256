package com.talrerel.osmose.core.database;

/** Settings of the catalog cache database. */
public final class DatabaseConfig {

    /** The settings in use: a cache is outdated after 30 days, a refresh recommended after 7. */
    public static DatabaseConfig current = new DatabaseConfig(new CacheLifespan(30L, 7L));

    public final CacheLifespan cacheLifespan;

    public DatabaseConfig(CacheLifespan cacheLifespan) {
        this.cacheLifespan = cacheLifespan;
    }

    public static final class CacheLifespan {
        private final long maxDays;
        private final long recommendedDays;

        public CacheLifespan(long maxDays, long recommendedDays) {
            this.maxDays = maxDays;
            this.recommendedDays = recommendedDays;
        }

        public long maxDays() {
            return maxDays;
        }

        public long recommendedDays() {
            return recommendedDays;
        }
    }
}
