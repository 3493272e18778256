package com.talrerel.osmose.android.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;

import com.google.common.base.Optional;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.talrerel.osmose.android.activities.SplashScreenActivity;
import com.talrerel.osmose.android.carrion.R;
import com.talrerel.osmose.core.analytics.ApplicationController;
import com.talrerel.osmose.core.analytics.events.ErrorEvent;
import com.talrerel.osmose.core.formatting.dates.DateFormatter;
import com.talrerel.osmose.core.model.configuration.VersionConfiguration;
import com.talrerel.osmose.core.model.enums.enums_3d.Mode3d;
import com.talrerel.osmose.core.model.objects.server.Catalog;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutionException;

/** @SuppressLint("CommitPrefEdits") Most edits are submitted with apply,
 * commit is used once for the optional float parameters.
 */
@SuppressLint("CommitPrefEdits")
public final class AppSettings {
	
	private static final String DOWNLOAD_MODE_ID = "DOWNLOAD_MODE_ID";
	private static final String DOWNLOAD_SIZE_ID = "DOWNLOAD_SIZE_ID";
	private static final String HELP_ID = "HELP_ID";
	private static final String CATALOG_SCREEN_CATEGORY_ID = "CATALOG_SCREEN_CATEGORY_ID";
	private static final String CATALOG_SCREEN_FURNITURES_ID = "CATALOG_SCREEN_FURNITURES_ID";
	
	private static final String CONFIGURATOR_SCREEN_ID = "CONFIGURATOR_SCREEN_ID";
	private static final String FURNITURE_SCREEN_NOVISUALIZE_ID = "FURNITURE_SCREEN_NOVISUALIZE_ID";
	private static final String FURNITURE_SCREEN_VISUALIZE_ID = "FURNITURE_SCREEN_VISUALIZE_ID";
	private static final String HOME_SCREEN_CATALOG_ID = "HOME_SCREEN_CATALOG_ID";
	private static final String HOME_SCREEN_DRAWER_ID = "HOME_SCREEN_DRAWER_ID";
	private static final String HOME_SCREEN_VIDEO_ID = "HOME_SCREEN_VIDEO_ID";
	private static final String VISUALIZATION_HELP_STEP = "VISUALIZATION_HELP_STEP";
	private static final String CLOSE_BIG_LOADING = "CLOSE_BIG_LOADING";
	private static final String LOGIN = "LOGIN";
	private static final String PASSWORD = "PASSWORD";
	private static final String EXTERNAL_TOKEN_ID = "EXTERNAL_TOKEN_ID";

	private static final String RENDERER_QUALITY = "RENDERER_QUALITY";
	private static final String RENDERER_CAMERA_SENSIBILITY = "RENDERER_CAMERA_SENSIBILITY";
	private static final String LUMINOSITY_VALUE = "LUMINOSITY_VALUE";
	private static final String CONTRAST_VALUE = "CONTRAST_VALUE";

    private static final String TRANSLATION_FILTER_MINCUTOFF = "TRANSLATION_FILTER_MINCUTOFF";
    private static final String TRANSLATION_FILTER_DCUTOFF = "TRANSLATION_FILTER_DCUTOFF";
	private static final String TRANSLATION_FILTER_BETA = "TRANSLATION_FILTER_BETA";
	private static final String ROTATION_FILTER_MINCUTOFF = "ROTATION_FILTER_MINCUTOFF";
	private static final String ROTATION_FILTER_DCUTOFF = "ROTATION_FILTER_DCUTOFF";
	private static final String ROTATION_FILTER_BETA = "ROTATION_FILTER_BETA";
	private static final String FILTER_ORDER = "FILTER_ORDER";

	static final String ANTIALIAS_ACTIVATION = "ANTIALIAS_ACTIVATION";

    private static final String VISUALIZATION_MODE = "VISUALIZATION_MODE";

	private static final String LAST_CACHE_UPDATE = "LAST_CACHE_UPDATE";
	private static final String LAST_SELECTED_STORE = "LAST_SELECTED_STORE";
	private static final String LAST_PHONE_NUMBER = "LAST_PHONE_NUMBER";
	public static final String CATALOG_PRICE_COEFFICIENT = "CATALOG_PRICE_COEFFICIENT";
	public static final String CATALOG_DEFAULT_CURRENCY = "CATALOG_DEFAULT_CURRENCY";

	private static final String CONFIGURATION_MAX_COUNT = "CONFIGURATION_MAX_COUNT";

	public static final String PROJECT_SORTING = "PROJECT_SORTING";

	private static final String CAMERA_QUALITY = "CAMERA_QUALITY";

	static final String STORE_MODE = "STORE_MODE";
	static final String FULL_DOWNLOAD = "FULL_DOWNLOAD";
	private static final String CONFIGURATOR_CAMERA_INITIAL_POSITION_FACTOR = "CONFIGURATOR_INITIAL_ZOOM";
	private static final String CONFIGURATOR_SCREENSHOT_OVERLAY = "CONFIGURATOR_SCREENSHOT_OVERLAY";
	private static final String DEEP_LINK_URI = "DEEP_LINK_URI";
	private static final String DEEP_LINK_RECEIVED = "DEEP_LINK_RECEIVED";
	private static final String SCREENSHOTATOR_VIEW_ANGLE = "SCREENSHOTATOR_VIEW_ANGLE";
	
	
	static SharedPreferences preferences;
	private static String moneySymbol;
	
	/** The maximum number of configurations, read from the resources. */
	private static int maxConfigurations;
	private static final Cache<String, Boolean> booleanCache =
			CacheBuilder.newBuilder().maximumSize(100).build();
	private static final Cache<String, Integer> integerCache =
			CacheBuilder.newBuilder().maximumSize(100).build();
	private static final Cache<String, Float> floatCache =
			CacheBuilder.newBuilder().maximumSize(100).build();
	private static final Cache<String, String> stringCache =
			CacheBuilder.newBuilder().maximumSize(100).build();
	private static final Cache<String, Optional<Float>>
			optionalFloatCache = CacheBuilder.newBuilder().maximumSize(100).build();
	
	public static void init(final Context context) {
		preferences = new AppPreferences(context.getApplicationContext());
		moneySymbol = context.getString(R.string.money_symbol);
		maxConfigurations = context.getResources()
				.getInteger(R.integer.configurator_maximum_configurations);
	}

	/** @return The money symbol read from the resources. */
	public static String getMoneySymbol() {
		return moneySymbol;
	}

	/** @return The stored download size. */
	public static long getDownloadSize() {
		return preferences.getLong(DOWNLOAD_SIZE_ID, 0L);
	}
	
	/** Set the stored download size. */
	public static void setDownloadSize(final long downloadSize) {
		final SharedPreferences.Editor preferencesEditor = preferences.edit();
		preferencesEditor.putLong(DOWNLOAD_SIZE_ID, downloadSize);
		preferencesEditor.apply();
	}

	public static Optional<SplashScreenActivity.SplashscreenDownloadMode>
	getDownloadMode() {
		final String name = preferences.getString(DOWNLOAD_MODE_ID, null);
		Optional<SplashScreenActivity.SplashscreenDownloadMode> downloadMode;
		if (name == null) {
			downloadMode = Optional.absent();
		} else {
			try {
				downloadMode = Optional
						.of(SplashScreenActivity.SplashscreenDownloadMode.valueOf
								(name));
			} catch (final Exception e) {
				ApplicationController.getSettings().track(ErrorEvent.fromException(
						new IllegalArgumentException("This should not happen " +
								"too often (only after app reinstal during " +
								"paused download)", e)).data);
				downloadMode = Optional.absent();
			}
		}
		return downloadMode;
	}

	public static void setDownloadMode(
			final Optional<SplashScreenActivity.SplashscreenDownloadMode>
					downloadMode) {
		final SharedPreferences.Editor preferencesEditor = preferences.edit();
		if (downloadMode.isPresent()) {
			preferencesEditor.putString(DOWNLOAD_MODE_ID, downloadMode
					.get().name());
		} else {
			preferencesEditor.remove(DOWNLOAD_MODE_ID);
		}
		preferencesEditor.apply();
	}

	/** @return Whether to show all help screens. */
	public static boolean isHelpEnabled() {
		return preferences.getBoolean(HELP_ID, true);
	}

	/** Set whether to show all help screens.
	 * @param enabled Show help screens.
	 */
	public static void setHelpEnabled(final boolean enabled) {
		final SharedPreferences.Editor preferencesEditor = preferences.edit();
		if (enabled) {
			enableAllHelp();
		} else {
			preferencesEditor.putBoolean(HELP_ID, enabled);
		}
		preferencesEditor.apply();
	}

	/** Enable all help and screen help. */
	public static void enableAllHelp() {
		final SharedPreferences.Editor preferencesEditor = preferences.edit();
		preferencesEditor.putBoolean(CATALOG_SCREEN_CATEGORY_ID, true);
		preferencesEditor.putBoolean(CATALOG_SCREEN_FURNITURES_ID, true);
		preferencesEditor.putBoolean(CONFIGURATOR_SCREEN_ID, true);
		preferencesEditor.putBoolean(FURNITURE_SCREEN_NOVISUALIZE_ID, true);
		preferencesEditor.putBoolean(FURNITURE_SCREEN_VISUALIZE_ID, true);
		preferencesEditor.putBoolean(HELP_ID, true);
		preferencesEditor.putBoolean(HOME_SCREEN_CATALOG_ID, true);
		preferencesEditor.putBoolean(HOME_SCREEN_DRAWER_ID, true);
		preferencesEditor.putBoolean(HOME_SCREEN_VIDEO_ID, true);
		resetVisualizationHelpStep(preferencesEditor);
		preferencesEditor.apply();
	}
	
	/** Enable full help and the visualization help step. */
	public static void enableHelp() {
		final SharedPreferences.Editor preferencesEditor = preferences.edit();
		preferencesEditor.putBoolean(HELP_ID, true);
		resetVisualizationHelpStep(preferencesEditor);
		preferencesEditor.apply();
	}
	
	/** Reset the vizualisation step to the first. */
	private static void resetVisualizationHelpStep(
			final SharedPreferences.Editor preferencesEditor) {
		preferencesEditor.putInt(VISUALIZATION_HELP_STEP, 0);
		integerCache.invalidate(VISUALIZATION_HELP_STEP);
	}

	/** @param key The key for the parameter to check.
	 * @return whether to show help for the given screen. */
	public static boolean isScreenHelpEnabled(final String key) {
		return preferences.getBoolean(key, true) &&
				preferences.getBoolean(HELP_ID, true);
	}

	/** Disable the help for the given screen.
	 * @param key The key for the parameter to disable.
	 */
	public static void disableScreenHelp(final String key) {
		final SharedPreferences.Editor preferencesEditor = preferences.edit();
		preferencesEditor.putBoolean(key, false);
		preferencesEditor.apply();
		final String[] helpKeys = new String[] {
				HOME_SCREEN_CATALOG_ID, HOME_SCREEN_DRAWER_ID,
				CATALOG_SCREEN_CATEGORY_ID, CATALOG_SCREEN_FURNITURES_ID,
				CONFIGURATOR_SCREEN_ID, FURNITURE_SCREEN_VISUALIZE_ID,
				FURNITURE_SCREEN_NOVISUALIZE_ID };
		boolean anyEnabled = false;
		for (final String helpKey : helpKeys) {
			anyEnabled |= preferences.getBoolean(helpKey, true);
		}
		if (!anyEnabled) {
			setHelpEnabled(false);
		}
	}

	/** @return Whether the user wants to close the non-important big
	 * loading. */
	public static boolean isBigLoadingClosed() {
		return preferences.getBoolean(CLOSE_BIG_LOADING, false);
	}

	/** If set to true, close non-essential big loadings. */
	public static void setBigLoadingClosed(final boolean closed) {
		final SharedPreferences.Editor preferencesEditor = preferences.edit();
		preferencesEditor.putBoolean(CLOSE_BIG_LOADING, closed);
		preferencesEditor.apply();
	}

	/** Clear all the preferences for one user. The settings will be set to
	 * their default values. */
	public static void clearUserData() {
		final SharedPreferences.Editor generalEditor = preferences.edit();
		generalEditor.remove(VISUALIZATION_MODE);
		generalEditor.remove(LAST_CACHE_UPDATE);
		generalEditor.remove(LAST_SELECTED_STORE);
		generalEditor.remove(LAST_PHONE_NUMBER);
		generalEditor.apply();
		integerCache.invalidate(LAST_SELECTED_STORE);
		stringCache.invalidate(LAST_PHONE_NUMBER);

		final SharedPreferences.Editor loginPrefEditor = preferences.edit();
		loginPrefEditor.remove(LOGIN);
		loginPrefEditor.remove(PASSWORD);
		loginPrefEditor.apply();
	}
	
	/** @param fractionId The key for the parameter to get.
	 * @return The fraction parameter corresponding to the given key.
	 */
	public static double getFractionParameter(final Context context,
			final String fractionId) {
		double defaultValue = 0;
		switch (fractionId) {
		case LUMINOSITY_VALUE:
			defaultValue = ResourceUtils.getFraction(context,
					R.fraction.luminosity_default_value);
			break;
		case CONTRAST_VALUE:
			defaultValue = ResourceUtils.getFraction(context,
					R.fraction.contrast_default_value);
			break;
		default:
			break;
		}
		return preferences.getFloat(fractionId, (float) defaultValue);
	}
	
	/** Set a fraction parameter for the given key.
	 * @param fractionId The key for the parameter to set.
	 */
	public static void setFractionParameter(final double value,
			final String fractionId) {
		final SharedPreferences.Editor preferencesEditor = preferences.edit();
		preferencesEditor.putFloat(fractionId, (float) value);
		preferencesEditor.apply();
	}
	
	/** @param key The key of the filter parameter to get.
	 * @return The corresponding filter parameter. */
	public static double getFilterParameter(final String key) {
		double defaultValue = 0;
		switch (key) {
		case ROTATION_FILTER_BETA:
			defaultValue = 0.010;
			break;
        case ROTATION_FILTER_DCUTOFF:
            defaultValue = 1.5;
            break;
		case TRANSLATION_FILTER_BETA:
			defaultValue = 0.005;
			break;
		case ROTATION_FILTER_MINCUTOFF:
		case TRANSLATION_FILTER_MINCUTOFF:
			defaultValue = 50;
			break;
        case TRANSLATION_FILTER_DCUTOFF:
        	defaultValue = 7;
            break;
		}
		return preferences.getFloat(key, (float) defaultValue);
	}

	/** Set a filter parameter for the given key.
	 * @param key The key of the filter parameter to set.
	 */
	public static void setFilterParameter(final double value,
			final String key) {
		final SharedPreferences.Editor preferencesEditor = preferences.edit();
		preferencesEditor.putFloat(key, (float) value);
		preferencesEditor.apply();
	}

	/** @return The order of the filter. */
	public static int getFilterOrder() {
		return preferences.getInt(FILTER_ORDER, 6);
	}

	/** Set the order of the filter. */
	public static void setFilterOrder(final int order) {
		final SharedPreferences.Editor preferencesEditor = preferences.edit();
		preferencesEditor.putInt(FILTER_ORDER, order);
		preferencesEditor.apply();
	}

	/** Set the login credentials. */
	public static void saveCredentials(final String login,
			final String password) {
		final SharedPreferences.Editor loginPrefEditor = preferences.edit();
		loginPrefEditor.putString(LOGIN, login);
		loginPrefEditor.putString(PASSWORD, password);
		loginPrefEditor.apply();
	}

	/** @return The last user who connected to the application. */
	public static Optional<String> getLogin() {
		final String nullableLogin = preferences.getString(LOGIN, null);
		return Optional.fromNullable(nullableLogin == null
				|| !nullableLogin.isEmpty() ? nullableLogin : null);
	}

	/** @return The saved password. */
	public static Optional<String> getPassword() {
		final String nullablePassword = preferences.getString(PASSWORD, null);
		return Optional.fromNullable(nullablePassword == null
				|| !nullablePassword.isEmpty() ? nullablePassword : null);
	}

	/** Set the time of the last update in the cache.
	 */
	public static void setLastCacheUpdate(final Date date) {
		final SharedPreferences.Editor preferencesEditor = preferences.edit();
		if (date == null) {
			preferencesEditor.remove(LAST_CACHE_UPDATE);
		} else {
			final String formattedDate = DateFormatter.format(date);
			preferencesEditor.putString(LAST_CACHE_UPDATE, formattedDate);
		}
		preferencesEditor.apply();
	}

	/** @return The time of the last update in the cache. Returns null if there
	 * were no update recorded.
	 */
	public static Date getLastCacheUpdate() {
		final String formattedDate = preferences
				.getString(LAST_CACHE_UPDATE, null);
		Date date = null;
		if (formattedDate != null) {
			try {
				date = DateFormatter.parse(formattedDate);
			} catch (final ParseException e) {
				setLastCacheUpdate((Date) null);
			}
		}
		return date;
	}

	/** Get the list of the possible types of visualization modes for 3D. */
	public static List<Mode3d> getAvailableModes(final Context context) {
		final List<Mode3d> availableModes = new ArrayList<>(2);
		availableModes.add(Mode3d.VIEWER);
		if (context.getResources().getBoolean(R.bool.enable_ar_support) &&
				!System.getProperty("os.arch").toLowerCase().contains("86")) {
			availableModes.add(Mode3d.AR);
			availableModes.add(Mode3d.SERVER_DEFAULT);
		}
		return availableModes;
	}

	public static void setVisualizationMode(final Mode3d mode3d) {
		SharedPreferences.Editor preferencesEditor = preferences.edit();
		preferencesEditor.putString(VISUALIZATION_MODE, mode3d.serverValue());
		preferencesEditor.apply();
	}

	/** @param context The global application context.
	 * @return The last mode of display for 3D if it is possible. */
	public static Mode3d getVisualizationMode(final Context context) {
		final Mode3d mode = Mode3d.fromValue(preferences.getString
				(VISUALIZATION_MODE, VersionConfiguration.VISUALIZATION_MODE
						.serverValue()));
		final List<Mode3d> availableModes = getAvailableModes(context);
		if (!availableModes.isEmpty() && !availableModes.contains(mode)) {
			return availableModes.get(0);
		} else {
			return mode;
		}
	}

	/** Set a boolean app parameter. */
	public static void setBooleanParameter(final String key,
			final boolean value) {
		checkBooleanKey(key);
		final SharedPreferences.Editor preferencesEditor = preferences.edit();
		preferencesEditor.putBoolean(key, value);
		preferencesEditor.apply();
		booleanCache.invalidate(key);
	}

	/** Set an String app parameter. */
	public static void setStringParameter(final Context context,
			final String key,
			final String value) {
		getDefaultStringParameter(context, key);
		final SharedPreferences.Editor preferencesEditor = preferences.edit();
		preferencesEditor.putString(key, value);
		preferencesEditor.apply();
		stringCache.invalidate(key);
	}

	/** Set an integer app parameter. */
	public static void setIntegerParameter(final Context context,
			final String key,
			final int value) {
		getDefaultIntegerParameter(context, key);
		final SharedPreferences.Editor preferencesEditor = preferences.edit();
		preferencesEditor.putInt(key, value);
		preferencesEditor.apply();
		integerCache.invalidate(key);
	}

	/** Set a float app parameter. */
	public static void setFloatParameter(final Context context,
			final String key, final float value) {
		getDefaultFloatParameter(context, key);
		final SharedPreferences.Editor preferencesEditor = preferences.edit();
		preferencesEditor.putFloat(key, value);
		preferencesEditor.apply();
		floatCache.invalidate(key);
	}

	/** Set an optional float app parameter. */
	public static void setOptionalFloatParameter(final Context context,
			final String key,
			final Float value) {
		getDefaultFloatParameter(context, key);
		final SharedPreferences.Editor preferencesEditor = preferences.edit();
		if (value != null) {
			preferencesEditor.putFloat(key, value);
		} else {
			preferencesEditor.remove(key);
		}
		preferencesEditor.commit();
		optionalFloatCache.invalidate(key);
	}

	/** Get a boolean app parameter. */
	public static boolean getBooleanParameter(final String key) {
		try {
			return booleanCache.get(key,
					BooleanPrefLoader.create(key));
		} catch (final ExecutionException e) {
			throw new IllegalArgumentException("Error during boolean " +
					"retrieving", e);
		}
	}

	/** Get an string app parameter. */
	public static String getStringParameter(final Context context,
			final String key) {
		try {
			return stringCache.get(key,
					StringPrefLoader.create(key, context));
		} catch (final ExecutionException e) {
			throw new IllegalArgumentException("Error during string retrieving",
					e);
		}
	}

	/** Get a integer app parameter. */
	public static int getIntegerParameter(final Context context,
			final String key) {
		try {
			return integerCache.get(key,
					IntegerPrefLoader.create(key, context));
		} catch (final ExecutionException e) {
			throw new IllegalArgumentException("Error during integer " +
					"retrieving", e);
		}
	}

	/** Get a float app parameter. */
	public static float getFloatParameter(final Context context,
			final String key) {
		try {
			return floatCache.get(key,
					FloatPrefLoader.create(key, context));
		} catch (final ExecutionException e) {
			throw new IllegalArgumentException("Error during float retrieving",
					e);
		}
	}

	/** Get an optional float app parameter, null when it is not set. */
	public static Float getOptionalFloatParameter(
			final Context context, final String key) {
		try {
			return optionalFloatCache.get(key,
					OptionalFloatPrefLoader.create(key, context)).orNull();
		} catch (final ExecutionException e) {
			throw new IllegalArgumentException("Error during optional float " +
					"retrieving", e);
		}
	}

	/** @return The key of the price coefficient for the given catalog. */
	public static String getPriceCoefficientKey(final Catalog catalog) {
		return CATALOG_PRICE_COEFFICIENT + (catalog == null ? 0 : catalog
				.getId());
	}

	/** @return The key of the catalog currency for the given catalog. */
	public static String getCatalogCurrencyKey(final Catalog catalog) {
		return CATALOG_DEFAULT_CURRENCY + (catalog == null ? 0 : catalog
				.getId());
	}

	/** Check whether the key correspond to a valid boolean app parameter
	 * key. */
	static boolean checkBooleanKey(final String key) {
		switch (key) {
        case ANTIALIAS_ACTIVATION:
        case DEEP_LINK_RECEIVED:
        case FULL_DOWNLOAD:
        case STORE_MODE:
			return false;
		default:
			if (!key.startsWith(CATALOG_DEFAULT_CURRENCY)) {
				throw new IllegalArgumentException("Invalid app parameter key");
			}
			return false;
		}
	}

	/** Get the default value for the key of the given type. */
	static String getDefaultStringParameter(final Context context,
			final String key) {
		switch (key) {
        case DEEP_LINK_URI:
        case EXTERNAL_TOKEN_ID:
        case LAST_PHONE_NUMBER:
			return "";
		case CONFIGURATOR_SCREENSHOT_OVERLAY:
			return ScreenUtils.getScreenshotOverlay(context);
		}
		throw new IllegalArgumentException("Invalid app parameter key");
	}

	/** Get the default value for the key of the given type. */
	static int getDefaultIntegerParameter(final Context context,
			final String key) {
		switch (key) {
		case CONFIGURATION_MAX_COUNT:
			return maxConfigurations;
        case CAMERA_QUALITY:
			return context.getResources()
					.getInteger(R.integer.default_camera_quality);
        case SCREENSHOTATOR_VIEW_ANGLE:
        case LAST_SELECTED_STORE:
        case VISUALIZATION_HELP_STEP:
			return 0;
		case RENDERER_QUALITY:
			return DisplayConstants.primaryColorResource - 1;
		case RENDERER_CAMERA_SENSIBILITY:
			return DisplayConstants.secondaryColorResource - 1;
		case PROJECT_SORTING:
			return ProjectSortingDefaults.DEFAULT_SORTING.ordinal();
		}
		throw new IllegalArgumentException("Invalid app parameter key");
	}

	/** Get the default value for the key of the given type. */
	static float getDefaultFloatParameter(final Context context,
			final String key) {
		switch (key) {
		case CONFIGURATOR_CAMERA_INITIAL_POSITION_FACTOR:
			return ResourceUtils.getFraction(context, R
					.fraction.configurator_camera_initial_position_factor);
				default:
					if (!key.startsWith(CATALOG_PRICE_COEFFICIENT)) {
						throw new IllegalArgumentException("Invalid app parameter key");
					}
					return 1.0f;
		}
	}
}
