/*
 * Declares one read of theme links for a collection of theme ids.
 */
package com.talrerel.osmose.core.capture.database.contracts;

import com.talrerel.osmose.core.data.QueryResult;
import java.util.Collection;

/**
 * The queries of ThemeLinkTable.
 */
public interface ThemeLinkTableContract {

    QueryResult selectByThemeIds(Collection<Long> themeIds);
}
