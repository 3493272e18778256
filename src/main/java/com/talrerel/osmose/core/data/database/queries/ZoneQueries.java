/*
 * Declares two queries: the zones for a FileableType from fileable ids, dressing ids and a
 * SortingOrder, and an unlink over a collection of assembly ids.
 */
package com.talrerel.osmose.core.data.database.queries;

import com.talrerel.osmose.core.data.QueryResult;
import com.talrerel.osmose.core.model.enums.SortingOrder;
import com.talrerel.osmose.core.model.enums.documents.FileableType;
import java.util.Collection;

/**
 * The queries of ZoneTable.
 */
public interface ZoneQueries {

    QueryResult buildZonesQuery(FileableType type, Collection<Long> fileableIds, Collection<Long> dressingIds, SortingOrder sortingOrder);

    QueryResult buildUnlinkQuery(Collection<Long> assemblyIds);
}
