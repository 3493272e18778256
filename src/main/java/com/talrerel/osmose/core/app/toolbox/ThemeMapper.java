/*
 * Single shared Rx Function that casts each input to Theme and converts it with
 * PartChooserProvider.asChooserItem.
 */
package com.talrerel.osmose.core.app.toolbox;

import com.talrerel.osmose.core.model.objects.server.Theme;

import io.reactivex.functions.Function;

final class ThemeMapper implements Function {
	private static final ThemeMapper INSTANCE = new ThemeMapper();

	private ThemeMapper() {}

	public static Function instance() {
		return INSTANCE;
	}

	@Override
	public final Object apply(
			final Object theme
	) {
		return PartChooserProvider.asChooserItem( (Theme) theme );
	}
}
