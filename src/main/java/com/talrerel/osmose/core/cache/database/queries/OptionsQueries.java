/*
 * Declares one read of options for a collection of option item ids.
 */
package com.talrerel.osmose.core.cache.database.queries;

import com.talrerel.osmose.core.data.QueryResult;
import java.util.Collection;

/**
 * The queries of OptionsTable.
 */
public interface OptionsQueries {

    QueryResult queryByOptionItemIds(Collection<Long> optionItemIds);
}
