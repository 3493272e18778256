package com.talrerel.osmose.android.util;

import android.content.Context;

import com.talrerel.osmose.android.carrion.R;

/**
 * The texts a retailer words its own way (accessories, cart), each behind a key.
 */
public final class ProjectOpener {

	/** The customizable texts. */
	public enum StringKey {
		ACCESSORY_HEADER(R.string.accessories_header),
		ERROR_ON_ACCESSORY(R.string.error_on_accessory),
		ERROR_ON_ACCESSORY_NO_ROOM(R.string.error_on_accessory_no_room),
		PRICE_WITH_ACCESSORIES(R.string.price_with_accessories);

		final int stringRes;

		StringKey(final int stringRes) {
			this.stringRes = stringRes;
		}
	}

	private ProjectOpener() {
	}

	public static String getString(final Context context, final StringKey key) {
		return context.getString(key.stringRes);
	}
}
