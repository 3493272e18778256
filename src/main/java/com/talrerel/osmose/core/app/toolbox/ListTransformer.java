/*
 * Single shared Rx Function that casts its input to a List and returns the result of
 * PartChooserProvider.convertAndSort on it.
 */
package com.talrerel.osmose.core.app.toolbox;

import io.reactivex.functions.Function;

import java.util.List;

final class ListTransformer implements Function {
	private static final ListTransformer INSTANCE = new ListTransformer();

	private ListTransformer() {}

	public static Function instance() {
		return INSTANCE;
	}

	@Override
	public final Object apply(
			final Object paired
	) {
		return PartChooserProvider.convertAndSort( (List) paired );
	}
}
