package com.talrerel.osmose.android.util;

import android.content.Context;

import com.talrerel.osmose.android.carrion.R;

import java.util.Arrays;

/**
 * Screen size and the overlay drawn on configurator screenshots.
 */
public final class ScreenUtils {

	private static final String SCREENSHOT_OVERLAY = "CONFIGURATOR_SCREENSHOT_OVERLAY";

	private ScreenUtils() {
	}

	/** @return The screen width in pixels. */
	public static int getScreenWidth(final Context context) {
		return context.getResources().getDisplayMetrics().widthPixels;
	}

	/** @return The screen height in pixels. */
	public static int getScreenHeight(final Context context) {
		return context.getResources().getDisplayMetrics().heightPixels;
	}

	/** @return The overlay of screenshots before the user picks one: the first of the modes. */
	public static String getScreenshotOverlay(final Context context) {
		return overlayModes(context)[0];
	}

	/** @return The position of the stored overlay among the modes. */
	public static int getOverlayMode(final Context context) {
		return Math.max(0, Arrays.asList(overlayModes(context))
				.indexOf(AppSettings.getStringParameter(context, SCREENSHOT_OVERLAY)));
	}

	/** Stores the overlay at the given position of the modes. */
	public static void setOverlayMode(final Context context, final int position) {
		AppSettings.setStringParameter(context, SCREENSHOT_OVERLAY, overlayModes(context)[position]);
	}

	private static String[] overlayModes(final Context context) {
		return context.getResources().getStringArray(
				R.array.settings_advanced_screenshotator_screenshot_overlay_modes);
	}
}
