/*
 * AppCompatEditText subclass with no behaviour of its own. DecimalEditText extends it, so changes
 * here reach that field too.
 */
package com.talrerel.osmose.android.util.views;

import android.content.Context;
import android.support.v7.widget.AppCompatEditText;
import android.util.AttributeSet;

/**
 * The app's plain text field.
 */
public class TalrerelEditText extends AppCompatEditText {

	public TalrerelEditText(final Context context) {
		super(context);
	}

	public TalrerelEditText(final Context context, final AttributeSet attrs) {
		super(context, attrs);
	}
}
