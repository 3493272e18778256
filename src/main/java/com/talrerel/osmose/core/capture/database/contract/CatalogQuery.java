/*
 * Declares the catalog read, taking an optional catalog id and an optional typed foreign key with
 * its id.
 */
package com.talrerel.osmose.core.capture.database.contract;

import com.google.common.base.Optional;
import com.talrerel.osmose.core.data.QueryResult;
import com.talrerel.osmose.core.util.Pair;

/**
 * The queries of CatalogsTable.
 */
public interface CatalogQuery {

    QueryResult selectCatalogs( Optional<Long> catalogId, Optional<Pair<ForeignKeyType, Long>> optForeignId );

    /**
     * CATEGORIES is the only foreign key kind.
     */
    enum ForeignKeyType {
        CATEGORIES
    }
}
