/*
 * Cache-miss loader that AppSettings.getStringParameter hands to its string cache to read one
 * string setting.
 */
package com.talrerel.osmose.android.util;

import android.content.Context;

import java.util.concurrent.Callable;

final class StringPrefLoader implements Callable<String> {
	private final String key;
	private final Context context;

	private StringPrefLoader(final String key, final Context context) {
		this.key = key;
		this.context = context;
	}

	public static Callable<String> create(final String key, final Context context) {
		return new StringPrefLoader(key, context);
	}

	@Override
	public final String call() {
		// The default is computed before the lookup, so a key unknown to getDefaultStringParameter
		// throws even when stored.
		return AppSettings.preferences.getString(this.key,
				AppSettings.getDefaultStringParameter(this.context, this.key));
	}
}
