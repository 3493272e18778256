/*
 * Declares two reads of accessory rows, one by id and one filtered search, each returning a
 * QueryResult cursor the caller closes.
 */
package com.talrerel.osmose.core.cache.database.queries;

import com.google.common.base.Optional;
import com.talrerel.osmose.core.data.QueryResult;
import com.talrerel.osmose.core.model.enums.SortingOrder;
import com.talrerel.osmose.core.model.interfaces.parts.PartInstance;
import com.talrerel.osmose.core.model.objects.runtime.Configuration;

/**
 * The queries of AccessoriesTable.
 */
public interface AccessoryQuery {

    QueryResult findById(long id);

    /**
     * Optional criteria may be passed absent; the configuration, both flags and the sorting order
     * are not Optional.
     */
    QueryResult find(Optional<Long> accessoryId, Configuration configuration,
                     Optional<PartInstance.PartLocation> location,
                     Optional<PartInstance.PartCompatibility> compatibility,
                     Optional<Long> id, boolean defaultsOnly, boolean newSystem, SortingOrder sortingOrder);
}
