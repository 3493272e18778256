/*
 * Builds a quote payload for upload from project recap entries. Both factories keep only entries
 * whose configuration has furniture and wrap each one, with its quantity, in a furniture quote
 * keyed either by id or by reference. toSimpleMap then writes the external token id and groups
 * each entry's simple map into a list under that entry's attribute name.
 */
package com.talrerel.osmose.core.model.objects.server.upload;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.talrerel.osmose.core.model.objects.runtime.views.project.ProjectRecapView;

import java.util.List;
import java.util.Map;

/**
 * JSON object containing an array of furnitures and an external ID.
 */
public class Quote implements SendableList {

	/**
	 * Array of furnitures.
	 */
	private final List<Sendable> sendables;
	/**
	 * The external quote's identifier, null when empty.
	 */
	private final String external_token_id;

	private Quote(final List<Sendable> list, final String external_token_id) {
		// An empty token is stored as null, so "" and null serialize the same way.
		this.external_token_id = external_token_id == null || external_token_id.isEmpty() ? null : external_token_id;
		// The given list is stored as is, without copying.
		this.sendables = list;
	}

	/**
	 * All quoted furnitures puzzle pieces, identified by id and quantity.
	 */
	public static Quote quoteByIds(
		final List<ProjectRecapView> configurationQuotes,
		final String external_token_id
	) {
		final List<Sendable> furnsByIds = Lists.newArrayList();

		for(final ProjectRecapView quote : configurationQuotes) {
			// Entries without furniture are dropped, and an empty input list gives a quote with no
			// entries.
			if(quote.getConfiguration().hasFurniture()) {
				furnsByIds.add(new QuoteFurnitureById(quote.getConfiguration(), quote.getQuantity()));
			}
		}

		return new Quote(furnsByIds, external_token_id);
	}

	/**
	 * All quoted furnitures puzzle pieces, identified by reference and quantity.
	 */
	public static Quote quoteByReferences(
		final List<ProjectRecapView> configurationQuotes,
		final String external_token_id
	) {
		final List<Sendable> furnitureQuotes = Lists.newArrayList();

		for(final ProjectRecapView arData : configurationQuotes) {
			if(arData.getConfiguration().hasFurniture()) {
				furnitureQuotes.add(new QuoteFurnitureByReference(arData.getConfiguration(), arData.getQuantity()));
			}
		}

		return new Quote(furnitureQuotes, external_token_id);
	}

	@Override
	public final Map<String, Object> toSimpleMap() {
		final Map<String, Object> quote = Maps.newHashMap();

		// The key is written even when the token is null.
		quote.put("external_token_id", external_token_id);

		final Map<String, List <Map <String, Object>>> sendablesListMap = Maps.newHashMap();

		for (final Sendable sendable : sendables) {
			// A list is created the first time a name is seen. With two furniture entries, both go
			// into one list under "furnitures"; with none, that key is absent.
			List<Map<String, Object>> list = sendablesListMap.get(sendable.attributeName());

			if (list == null) {
				list = Lists.newArrayList();
				sendablesListMap.put(sendable.attributeName(), list);
			}

			list.add(sendable.toSimpleMap());
		}

		for (final Map.Entry<String, List<Map<String, Object>>> e : sendablesListMap.entrySet()) {
			quote.put(e.getKey(), e.getValue());
		}

		return quote;
	}

}
