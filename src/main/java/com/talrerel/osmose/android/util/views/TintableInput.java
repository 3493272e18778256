package com.talrerel.osmose.android.util.views;

import android.content.res.ColorStateList;

/**
 * A view whose drawables, background and top (text) colour can be tinted, with a colour list or one
 * colour.
 */
public interface TintableInput {

	void setDrawableTint(ColorStateList tint);

	void setBackgroundTint(ColorStateList tint);

	boolean isTintEnabled();

	void setTopColor(ColorStateList color);

	default void setDrawableTint(final int color) {
		setDrawableTint(ColorStateList.valueOf(color));
	}

	default void setBackgroundTint(final int color) {
		setBackgroundTint(ColorStateList.valueOf(color));
	}

	default void setTopColor(final int color) {
		setTopColor(ColorStateList.valueOf(color));
	}
}
