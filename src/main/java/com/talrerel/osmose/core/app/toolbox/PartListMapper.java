/*
 * Single shared Rx Function that casts its input to a List and returns the result of
 * PartChooserProvider.asPairList on it.
 */
package com.talrerel.osmose.core.app.toolbox;

import io.reactivex.functions.Function;

import java.util.List;

final class PartListMapper implements Function {
	private static final PartListMapper INSTANCE = new PartListMapper();

	private PartListMapper() {}

	public static Function instance() {
		return INSTANCE;
	}

	@Override
	public final Object apply(
			final Object parts
	) {
		return PartChooserProvider.asPairList( (List) parts );
	}
}
