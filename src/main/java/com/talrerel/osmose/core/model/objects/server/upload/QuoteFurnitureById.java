/*
 * Serializes one quoted configuration as its furniture's id plus the quantity, filed under the
 * "furnitures" attribute so that Quote groups it with the other furniture entries.
 */
package com.talrerel.osmose.core.model.objects.server.upload;

import com.google.common.collect.Maps;
import com.talrerel.osmose.core.model.objects.runtime.Configuration;

import java.util.Map;

public class QuoteFurnitureById extends ConfigurationQuote {

	public QuoteFurnitureById(
		final Configuration configuration,
		final long quantity
	) {
		super(configuration, quantity);
	}

	@Override
	public Map<String, Object> toSimpleMap() {
		final Map<String, Object> furn = Maps.newHashMap();
		furn.put("id", configuration.furniture().id());
		furn.put("quantity", quantity);
		return furn;
	}

	@Override
	public String attributeName() {
		return "furnitures";
	}


}
