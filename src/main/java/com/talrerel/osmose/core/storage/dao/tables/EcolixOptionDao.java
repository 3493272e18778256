/*
 * Declares one method, which builds a QueryResult from a furniture id and a collection of theme
 * ids.
 */
package com.talrerel.osmose.core.storage.dao.tables;

import com.talrerel.osmose.core.data.QueryResult;
import java.util.Collection;

/**
 * The queries of EcolixOptionTable.
 */
public interface EcolixOptionDao {

    QueryResult buildOptionsQuery(long furnitureId, Collection<Long> themeIds);
}
