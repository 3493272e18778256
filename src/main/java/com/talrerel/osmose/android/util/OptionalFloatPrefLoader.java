/*
 * Cache-miss loader giving AppSettings.getOptionalFloatParameter the stored float, or absent when
 * the key is not set.
 */
package com.talrerel.osmose.android.util;

import android.content.Context;

import com.google.common.base.Optional;

import java.util.concurrent.Callable;

final class OptionalFloatPrefLoader implements Callable<Optional<Float>> {
	private final String key;
	private final Context context;

	private OptionalFloatPrefLoader(final String key, final Context context) {
		this.key = key;
		this.context = context;
	}

	public static Callable<Optional<Float>> create(final String key, final Context context) {
		return new OptionalFloatPrefLoader(key, context);
	}

	@Override
	public final Optional<Float> call() {
		// Checking contains first makes a missing key absent instead of the default; when present,
		// the default is still computed, so an unknown key throws.
		return (AppSettings.preferences.contains(this.key)) ?
				Optional.fromNullable(
						AppSettings.preferences.getFloat(this.key,
								AppSettings.getDefaultFloatParameter
								(this.context, this.key))) :
				Optional.absent();
	}
}
