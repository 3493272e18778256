package com.talrerel.osmose.android.util.views;

import android.content.Context;
import android.support.v7.widget.AppCompatEditText;

/**
 * The app's plain text field.
 */
public class TalrerelEditText extends AppCompatEditText {

	public TalrerelEditText(final Context context) {
		super(context);
	}
}
