package com.talrerel.osmose.core.app.toolbox;

import io.b.d.c_2;

final class LongPairMapper implements c_2 {
	private static final LongPairMapper INSTANCE = new LongPairMapper();

	private LongPairMapper() {}

	public static c_2 instance() {
		return INSTANCE;
	}

	@Override
	public final Object a(
			final Object t1,
			final Object t2
	) {
		// Both inputs must be Long; the pairing is done by PartChooserProvider.asPair.
		return PartChooserProvider.asPair( (Long) t1, (Long) t2 );
	}
}
