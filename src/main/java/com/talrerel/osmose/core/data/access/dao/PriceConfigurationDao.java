/*
 * Declares a single lookup: the price configuration rows for one list id.
 */
package com.talrerel.osmose.core.data.access.dao;

import com.talrerel.osmose.core.data.QueryResult;

/**
 * The queries of PriceConfigurationTable.
 */
public interface PriceConfigurationDao {

    QueryResult findById(long listId);
}
