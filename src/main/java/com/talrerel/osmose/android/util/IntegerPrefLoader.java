/*
 * Cache-miss loader that AppSettings.getIntegerParameter hands to its integer cache to read one
 * int setting.
 */
package com.talrerel.osmose.android.util;

import android.content.Context;

import java.util.concurrent.Callable;

final class IntegerPrefLoader implements Callable<Integer> {
	private final String key;
	private final Context context;

	private IntegerPrefLoader(final String key, final Context context) {
		this.key = key;
		this.context = context;
	}

	public static Callable<Integer> create(final String key, final Context context) {
		return new IntegerPrefLoader(key, context);
	}

	@Override
	public final Integer call() {
		// The default is computed before the lookup, so an unknown key throws even when a value is
		// stored.
		return AppSettings.preferences.getInt(this.key,
				AppSettings.getDefaultIntegerParameter(this.context, this.key));
	}
}
