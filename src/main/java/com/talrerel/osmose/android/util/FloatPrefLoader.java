/*
 * Cache-miss loader that AppSettings.getFloatParameter hands to its float cache to read one float
 * setting.
 */
package com.talrerel.osmose.android.util;

import android.content.Context;

import java.util.concurrent.Callable;

final class FloatPrefLoader implements Callable<Float> {
	private final String key;
	private final Context context;

	private FloatPrefLoader(final String key, final Context context) {
		this.key = key;
		this.context = context;
	}

	public static Callable<Float> create(final String key, final Context context) {
		return new FloatPrefLoader(key, context);
	}

	@Override
	public final Float call() {
		// The default is computed before the lookup, so an unknown key throws even when a value is
		// stored.
		return AppSettings.preferences.getFloat(this.key,
				AppSettings.getDefaultFloatParameter(this.context, this.key));
	}
}
