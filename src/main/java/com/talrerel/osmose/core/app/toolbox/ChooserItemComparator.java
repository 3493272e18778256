/*
 * Single shared raw Comparator that casts both arguments to Pair and leaves the ordering to
 * PartChooserProvider.compare; any other argument type fails the cast.
 */
package com.talrerel.osmose.core.app.toolbox;

import com.talrerel.osmose.core.util.Pair;

import java.util.Comparator;

final class ChooserItemComparator implements Comparator {
	private static final ChooserItemComparator INSTANCE = new ChooserItemComparator();

	private ChooserItemComparator() {}

	public static Comparator instance() {
		return INSTANCE;
	}

	@Override
	public final int compare(
			final Object o,
			final Object o1
	) {
		return PartChooserProvider.compare(
				(Pair) o,
				(Pair) o1
		);
	}
}
