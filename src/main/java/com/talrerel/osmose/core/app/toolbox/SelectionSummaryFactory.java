/*
 * Single shared Rx Function that casts its input to a List of selections and builds a
 * PartSelectionSummary with the one-argument of, so the subtitle comes from the first selection.
 */
package com.talrerel.osmose.core.app.toolbox;

import io.reactivex.functions.Function;

import java.util.List;

final class SelectionSummaryFactory implements Function {
	private static final SelectionSummaryFactory INSTANCE = new SelectionSummaryFactory();

	private SelectionSummaryFactory() {}

	public static Function instance() {
		return INSTANCE;
	}

	@Override
	public final Object apply(
			final Object targetedPartSelections
	) {
		return PartChooserRepository.PartSelectionSummary.of( (List) targetedPartSelections );
	}
}
