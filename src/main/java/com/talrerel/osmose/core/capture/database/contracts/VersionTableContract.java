/*
 * Declares a yes or no check and a read of every row of the version table.
 */
package com.talrerel.osmose.core.capture.database.contracts;

import com.talrerel.osmose.core.data.QueryResult;
import com.talrerel.osmose.core.query.TableData;
import com.talrerel.osmose.core.query.ValueMap;
import java.util.List;

/**
 * The queries of VersionTable.
 */
public interface VersionTableContract {

    boolean isAllowed();


    QueryResult selectAll();
}
