/*
 * Declares the read of one structure row by its id.
 */
package com.talrerel.osmose.core.capture.database.repositories;

import com.talrerel.osmose.core.data.QueryResult;

/**
 * The queries of StructureTable.
 */
public interface StructureRepository {

    QueryResult selectStructure( long structureId );
}
