/*
 * Cache-miss loader that reads one boolean app setting from AppSettings.preferences.
 */
package com.talrerel.osmose.android.util;

import java.util.concurrent.Callable;

final class BooleanPrefLoader implements Callable<Boolean> {
	private final String key;

	private BooleanPrefLoader(final String key) {
		this.key = key;
	}

	public static Callable<Boolean> create(final String key) {
		return new BooleanPrefLoader(key);
	}

	@Override
	public final Boolean call() {
		// checkBooleanKey returns false for accepted keys and throws otherwise, so the default is
		// false.
		return AppSettings.preferences.getBoolean(this.key,
				AppSettings.checkBooleanKey(this.key));
	}
}
