/*
 * Declares one read of the theme links of a single assembly theme id.
 */
package com.talrerel.osmose.core.capture.database.contract;

import com.talrerel.osmose.core.data.QueryResult;

/**
 * The queries of AssemblyThemeLinksTable.
 */
public interface AssemblyThemeLinksContract {

    QueryResult selectLinksByTheme(long themeId);
}
