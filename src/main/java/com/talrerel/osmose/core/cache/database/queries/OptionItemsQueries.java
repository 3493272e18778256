/*
 * Declares one read of option items, selected by a link type together with collections of item
 * references and categories.
 */
package com.talrerel.osmose.core.cache.database.queries;

import com.talrerel.osmose.core.cache.model.LinkTypes;
import com.talrerel.osmose.core.data.QueryResult;
import java.util.Collection;

/**
 * The queries of OptionItemsTable.
 */
public interface OptionItemsQueries {

    QueryResult queryByLinkTypeAndReferences( LinkTypes.LinkType linkType, Collection<String> itemReferences, Collection<String> categories);
}
