/*
 * Declares the theme search within one dressing, with an optional id, grouped shade or tag ids and
 * words, and a read of that dressing's prices.
 */
package com.talrerel.osmose.core.capture.database.contracts;

import com.google.common.base.Optional;
import com.talrerel.osmose.core.data.QueryResult;
import com.talrerel.osmose.core.model.enums.SortingOrder;
import java.util.List;

/**
 * The queries of ThemeTable.
 */
public interface ThemeTableContract {

    QueryResult selectThemes( Optional<Long> id, long dressingId, Optional<List<List<Long>>> shadesOrTags, Optional<String> words, boolean defaultOnly, boolean idsOnly, SortingOrder order );

    QueryResult selectPricesByDressing(long dressingId);
}
