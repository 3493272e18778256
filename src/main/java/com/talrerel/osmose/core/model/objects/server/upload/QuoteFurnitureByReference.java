/*
 * Serializes one quoted configuration as its reference plus the quantity, under the same
 * "furnitures" attribute as the id-based variant, so entries of both kinds would land in one list.
 */
package com.talrerel.osmose.core.model.objects.server.upload;

import com.google.common.collect.Maps;
import com.talrerel.osmose.core.model.objects.runtime.Configuration;

import java.util.Map;

public class QuoteFurnitureByReference extends ConfigurationQuote {
	
	public QuoteFurnitureByReference(
		final Configuration configuration,
		final long quantity
	) {
		super(configuration, quantity);
	}
	
	@Override
	public Map<String, Object> toSimpleMap() {
		final Map<String, Object> furn = Maps.newHashMap();
		furn.put("reference", configuration.reference());
		furn.put("quantity", quantity);
		return furn;
	}

	@Override
	public String attributeName() {
		return "furnitures";
	}

}
