/*
 * Parses an HTML string into styled text, using the flagged Html.fromHtml from API 24 and the
 * one-argument form below it.
 */
package com.talrerel.osmose.android.util;

import android.os.Build;
import android.text.Html;
import android.text.Spanned;

/**
 * HTML text for views and intents.
 */
public final class HtmlUtils {

	private HtmlUtils() {
	}

	public static Spanned fromHtml(final String html) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			return Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY);
		}
		return Html.fromHtml(html);
	}
}
