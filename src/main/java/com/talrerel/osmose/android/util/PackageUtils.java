package com.talrerel.osmose.android.util;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * What the device and its other apps offer: features, a browser, the clipboard.
 */
public final class PackageUtils {

	private PackageUtils() {
	}

	public static boolean hasFeature(final Activity activity, final String feature) {
		return activity.getPackageManager().hasSystemFeature(feature);
	}

	/**
	 * Opens the URL in the app that handles it; does nothing when there is none.
	 */
	public static void openUrl(final Activity activity, final String url) {
		final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		if (intent.resolveActivity(activity.getPackageManager()) != null) {
			activity.startActivity(intent);
		}
	}

	public static void copyToClipboard(final Context context, final String text) {
		final ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
		if (clipboard != null) {
			clipboard.setPrimaryClip(ClipData.newPlainText(text, text));
		}
	}
}
