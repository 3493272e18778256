package com.talrerel.osmose.android.util.views;

import android.content.Context;

/**
 * The app's decimal number field.
 */
public class DecimalEditText extends TalrerelEditText {

	public DecimalEditText(final Context context) {
		super(context);
	}
}
