/*
 * Button implementing TintableInput. It tints its background through ViewCompat and its four
 * compound drawables through ViewUtils, and it sets its text colour. Constructors that receive
 * attributes also apply the layout's tint attributes.
 */
package com.talrerel.osmose.android.util.views;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.AppCompatButton;
import android.util.AttributeSet;

import com.talrerel.osmose.android.util.ViewUtils;

/**
 * The app's button: its background, drawables and text take colours set by code or by the layout.
 */
public class TalrerelButton extends AppCompatButton implements TintableInput {

	public TalrerelButton(final Context context) {
		super(context);
	}

	public TalrerelButton(final Context context, final AttributeSet attrs) {
		super(context, attrs);
		// The context-only constructor skips this, as it has no layout attributes to read.
		ViewUtils.applyTintAttributes(this, attrs);
	}

	public TalrerelButton(final Context context, final AttributeSet attrs, final int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		ViewUtils.applyTintAttributes(this, attrs);
	}

	@Override
	public final void setBackgroundTint(final ColorStateList tint) {
		ViewCompat.setBackgroundTintList(this, tint);
	}

	@Override
	public final void setDrawableTint(final ColorStateList tint) {
		final Drawable[] drawables = ViewUtils.getCompoundDrawables(this);
		// Setting the drawables again puts the tinted ones in place, in left, top, right, bottom
		// order. The array from ViewUtils has to follow that order.
		setCompoundDrawablesWithIntrinsicBounds(
				ViewUtils.tintDrawable(drawables[0], tint, true),
				ViewUtils.tintDrawable(drawables[1], tint, true),
				ViewUtils.tintDrawable(drawables[2], tint, true),
				ViewUtils.tintDrawable(drawables[3], tint, true));
	}

	@Override
	public final boolean isTintEnabled() {
		return ViewUtils.isTintEnabled(this);
	}

	@Override
	public final void setTopColor(final ColorStateList color) {
		// A null colour is ignored, and the current text colour stays.
		if (color != null) {
			setTextColor(color);
		}
	}
}
