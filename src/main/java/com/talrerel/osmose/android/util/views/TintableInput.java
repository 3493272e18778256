package com.talrerel.osmose.android.util.views;

import android.content.res.ColorStateList;

/**
 * A view whose drawables, background and top (text) colour can be tinted.
 */
public interface TintableInput {

	void setDrawableTint(ColorStateList tint);

	void setBackgroundTint(ColorStateList tint);

	boolean isTintEnabled();

	void setTopColor(ColorStateList color);
}
