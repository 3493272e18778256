package com.talrerel.osmose.android.util.views;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.AppCompatButton;
import android.util.AttributeSet;

import com.talrerel.osmose.android.util.ViewUtils;

/**
 * The app's button: its background, drawables and text take colours set by code.
 */
public class TalrerelButton extends AppCompatButton {

	public TalrerelButton(final Context context) {
		super(context);
	}

	public TalrerelButton(final Context context, final AttributeSet attrs) {
		super(context, attrs);
	}

	public TalrerelButton(final Context context, final AttributeSet attrs, final int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	public final void setBackgroundTint(final int color) {
		ViewCompat.setBackgroundTintList(this, ColorStateList.valueOf(color));
	}

	public final void setDrawableTint(final int color) {
		final ColorStateList tint = ColorStateList.valueOf(color);
		final Drawable[] drawables = ViewUtils.getCompoundDrawables(this);
		setCompoundDrawablesWithIntrinsicBounds(
				ViewUtils.tintDrawable(drawables[0], tint, true),
				ViewUtils.tintDrawable(drawables[1], tint, true),
				ViewUtils.tintDrawable(drawables[2], tint, true),
				ViewUtils.tintDrawable(drawables[3], tint, true));
	}

	public final void setTopColor(final int color) {
		setTextColor(color);
	}
}
