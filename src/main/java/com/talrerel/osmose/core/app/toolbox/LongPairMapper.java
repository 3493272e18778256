/*
 * Single shared Rx BiFunction that casts both inputs to Long and joins them with
 * PartChooserProvider.asPair.
 */
package com.talrerel.osmose.core.app.toolbox;

import io.reactivex.functions.BiFunction;

final class LongPairMapper implements BiFunction {
	private static final LongPairMapper INSTANCE = new LongPairMapper();

	private LongPairMapper() {}

	public static BiFunction instance() {
		return INSTANCE;
	}

	@Override
	public final Object apply(
			final Object t1,
			final Object t2
	) {
		return PartChooserProvider.asPair( (Long) t1, (Long) t2 );
	}
}
