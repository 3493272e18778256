/*
 * Declares reads of document rows and the one write that flags a document as downloaded; the reads
 * return QueryResult cursors the caller closes.
 */
package com.talrerel.osmose.core.cache.database.queries;

import com.google.common.base.Optional;
import com.talrerel.osmose.core.data.QueryResult;
import com.talrerel.osmose.core.model.enums.documents.FileType;
import com.talrerel.osmose.core.model.enums.documents.FileableType;
import java.util.List;
import java.util.Set;

/**
 * The queries of DocumentTable.
 */
public interface DocumentQueries {

    QueryResult queryDocuments( Optional<List<Long>> ids, Set<FileType> fileTypes, Set<Long> fileableIds, Optional<FileableType> fileableType, Optional<Boolean> downloaded);

    /**
     * File types go in as strings here, unlike the FileType set of queryDocuments.
     */
    QueryResult getIdsNotDownloaded(List<String> fileTypes);

    QueryResult getSizesNotDownloaded(List<String> fileTypes);

    void markDownloaded(long id);
}
