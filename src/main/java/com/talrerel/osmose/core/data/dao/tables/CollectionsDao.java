/*
 * Declares one query: the collections whose ids are in the given collection.
 */
package com.talrerel.osmose.core.data.dao.tables;

import com.talrerel.osmose.core.data.QueryResult;
import java.util.Collection;

/**
 * The queries of CollectionsTable.
 */
public interface CollectionsDao {

    QueryResult getCollectionsByIds( Collection< Long > ids );
}
