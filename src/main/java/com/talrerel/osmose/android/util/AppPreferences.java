/*
 * Wraps the preferences file named after the package with the suffix "_preferences", opened in
 * private mode, and forwards every SharedPreferences call to it unchanged. That is the file name
 * Android's default shared preferences use, so values written through either are seen by both.
 */
package com.talrerel.osmose.android.util;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Map;
import java.util.Set;

/**
 * The app's stored settings: one private preferences file, named after the package.
 */
public final class AppPreferences implements SharedPreferences {

	private final SharedPreferences preferences;

	public AppPreferences(final Context context) {
		preferences = context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE);
	}

	@Override
	public Map<String, ?> getAll() {
		return preferences.getAll();
	}

	@Override
	public String getString(final String key, final String defValue) {
		return preferences.getString(key, defValue);
	}

	@Override
	public Set<String> getStringSet(final String key, final Set<String> defValues) {
		return preferences.getStringSet(key, defValues);
	}

	@Override
	public int getInt(final String key, final int defValue) {
		return preferences.getInt(key, defValue);
	}

	@Override
	public long getLong(final String key, final long defValue) {
		return preferences.getLong(key, defValue);
	}

	@Override
	public float getFloat(final String key, final float defValue) {
		return preferences.getFloat(key, defValue);
	}

	@Override
	public boolean getBoolean(final String key, final boolean defValue) {
		return preferences.getBoolean(key, defValue);
	}

	@Override
	public boolean contains(final String key) {
		return preferences.contains(key);
	}

	@Override
	public Editor edit() {
		// The editor writes to the same file; changes take effect only after apply or commit on
		// it.
		return preferences.edit();
	}

	@Override
	public void registerOnSharedPreferenceChangeListener(final OnSharedPreferenceChangeListener listener) {
		// Android keeps registered listeners only weakly, so the caller must hold its own
		// reference or the listener may stop being called.
		preferences.registerOnSharedPreferenceChangeListener(listener);
	}

	@Override
	public void unregisterOnSharedPreferenceChangeListener(final OnSharedPreferenceChangeListener listener) {
		preferences.unregisterOnSharedPreferenceChangeListener(listener);
	}
}
