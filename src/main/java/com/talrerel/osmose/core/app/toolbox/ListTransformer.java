package com.talrerel.osmose.core.app.toolbox;

import io.b.d.g;

import java.util.List;

final class ListTransformer implements g {
	private static final ListTransformer INSTANCE = new ListTransformer();

	private ListTransformer() {}

	public static g instance() {
		return INSTANCE;
	}

	@Override
	public final Object apply(
			final Object paired
	) {
		// Both conversion and sorting happen in PartChooserProvider.convertAndSort; the input must
		// be a List.
		return PartChooserProvider.convertAndSort( (List) paired );
	}
}
