/*
 * Declares reads of the themes of one assembly, optionally narrowed to one theme id, and of that
 * assembly's prices.
 */
package com.talrerel.osmose.core.capture.database.contract;

import com.google.common.base.Optional;
import com.talrerel.osmose.core.data.QueryResult;
import com.talrerel.osmose.core.model.enums.SortingOrder;

/**
 * The queries of AssemblyThemesTable.
 */
public interface AssemblyThemesContract {

    QueryResult selectThemes( Optional<Long> optThemeId, long assemblyId, boolean onlyDefault, SortingOrder order );

    QueryResult selectPrices(long assemblyId);
}
