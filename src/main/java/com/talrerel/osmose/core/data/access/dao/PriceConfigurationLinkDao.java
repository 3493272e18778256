/*
 * Declares one query: the price configuration links of a list of configurables, each given as a
 * PriceConfigurable.PriceConfigurableInfo.
 */
package com.talrerel.osmose.core.data.access.dao;

import com.talrerel.osmose.core.data.QueryResult;
import com.talrerel.osmose.core.model.interfaces.PriceConfigurable;
import java.util.List;

/**
 * The queries of PriceConfigurationLinkTable.
 */
public interface PriceConfigurationLinkDao {

    QueryResult findByConfigurables( List<PriceConfigurable.PriceConfigurableInfo> configurables);
}
