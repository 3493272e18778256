/*
 * Declares one capture query that takes an optional capture id, an optional set of category ids
 * and a SortingOrder for the result.
 */
package com.talrerel.osmose.core.data.access.dao;

import com.google.common.base.Optional;
import com.talrerel.osmose.core.data.QueryResult;
import com.talrerel.osmose.core.model.enums.SortingOrder;
import java.util.Set;

/**
 * The queries of ServerCaptureTable.
 */
public interface ServerCaptureDao {

    QueryResult findCaptures(Optional<Long> captureId, Optional<Set<Long>> categoryIds, SortingOrder order);
}
