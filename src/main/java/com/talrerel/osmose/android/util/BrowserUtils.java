/*
 * Opens a URL by delegating to PackageUtils.openUrl, which does nothing when no app can view it.
 */
package com.talrerel.osmose.android.util;

import android.app.Activity;

/**
 * Opens web pages (PackageUtils.openUrl).
 */
public final class BrowserUtils {

	private BrowserUtils() {
	}

	public static void open(final Activity activity, final String url) {
		PackageUtils.openUrl(activity, url);
	}
}
