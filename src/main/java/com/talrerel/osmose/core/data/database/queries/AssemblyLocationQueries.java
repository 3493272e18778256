/*
 * Declares three queries, each returned as a QueryResult. The first gives locations for one
 * FileableType from fileable ids, assembly ids and a SortingOrder. The second unlinks a collection
 * of assembly ids. The third gives male locations for a FileableType's dressings.
 */
package com.talrerel.osmose.core.data.database.queries;

import com.talrerel.osmose.core.data.QueryResult;
import com.talrerel.osmose.core.model.enums.SortingOrder;
import com.talrerel.osmose.core.model.enums.documents.FileableType;
import java.util.Collection;

/**
 * The queries of AssemblyLocationsTable.
 */
public interface AssemblyLocationQueries {

    QueryResult buildLocationsQuery(FileableType fileableType, Collection<Long> fileableIds, Collection<Long> assemblyIds, SortingOrder sortingOrder);

    QueryResult buildUnlinkQuery(Collection<Long> assemblyIds);

    QueryResult buildMaleLocationsQuery(FileableType fileableType, Collection<Long> dressingIds);
}
