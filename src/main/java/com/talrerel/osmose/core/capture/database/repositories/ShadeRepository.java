/*
 * Declares one shade read for a container part instance, with an optional shade id, grouped tag
 * ids and filter text; the count flag and order are always passed.
 */
package com.talrerel.osmose.core.capture.database.repositories;

import com.google.common.base.Optional;
import com.talrerel.osmose.core.data.QueryResult;
import com.talrerel.osmose.core.model.enums.SortingOrder;
import com.talrerel.osmose.core.model.interfaces.parts.PartInstance;
import java.util.List;

/**
 * The queries of ShadeTable.
 */
public interface ShadeRepository {

    QueryResult selectShades( Optional<Long> optionalShadeId, PartInstance container, Optional<List<List<Long>>> optionalTagIdsGroups, Optional<String> optionalFilter, boolean count, SortingOrder order );
}
