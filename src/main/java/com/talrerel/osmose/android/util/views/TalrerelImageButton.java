package com.talrerel.osmose.android.util.views;

import android.content.Context;
import android.content.res.ColorStateList;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.AppCompatImageButton;
import android.util.AttributeSet;

/**
 * The app's image button, whose background takes a tint set by code.
 */
public class TalrerelImageButton extends AppCompatImageButton {

	public TalrerelImageButton(final Context context) {
		super(context);
	}

	public TalrerelImageButton(final Context context, final AttributeSet attrs) {
		super(context, attrs);
	}

	public TalrerelImageButton(final Context context, final AttributeSet attrs, final int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	public final void setBackgroundTint(final ColorStateList tint) {
		ViewCompat.setBackgroundTintList(this, tint);
	}
}
