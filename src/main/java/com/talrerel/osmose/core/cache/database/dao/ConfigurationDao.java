package com.talrerel.osmose.core.cache.database.dao;

import com.talrerel.osmose.core.data.QueryResult;
import com.talrerel.osmose.core.model.objects.runtime.Configuration;

/**
 * Saved configurations of the local database: the configuration row, its accessories and its
 * shades.
 */
public interface ConfigurationDao {

    QueryResult queryConfiguration(long configurationId);

    QueryResult queryAccessories(long configurationId);

    QueryResult queryShades(long configurationId);

    long insertConfiguration(Configuration configuration);

    void updateConfiguration(Configuration configuration);

    void deleteConfiguration(long configurationId);
}
