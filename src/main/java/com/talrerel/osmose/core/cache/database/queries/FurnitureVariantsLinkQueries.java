/*
 * Declares a single read of furniture variant links for a whole collection of furniture ids.
 */
package com.talrerel.osmose.core.cache.database.queries;

import com.talrerel.osmose.core.data.QueryResult;
import java.util.Collection;

/**
 * The queries of FurnitureVariantsLinkTable.
 */
public interface FurnitureVariantsLinkQueries {

    QueryResult queryLinksByFurnitureIds(Collection<Long> furnituresIds);
}
