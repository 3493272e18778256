/*
 * Tints a frame's background, with tint settings read from the XML attributes at inflation and
 * handed to ViewUtils, which also decides whether tinting is enabled.
 */
package com.talrerel.osmose.android.util.views.layouts;

import android.content.Context;
import android.content.res.ColorStateList;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.talrerel.osmose.android.util.ViewUtils;
import com.talrerel.osmose.android.util.views.TintableInput;

/**
 * A frame whose background takes a tint. It has no drawables or text of its own, so those tints
 * change nothing.
 */
public class TalrerelFrameLayout extends FrameLayout implements TintableInput {

	/**
	 * Built in code, so no tint attributes are read, and the background stays untinted until
	 * setBackgroundTint is called.
	 */
	public TalrerelFrameLayout(final Context context) {
		super(context);
	}

	public TalrerelFrameLayout(final Context context, final AttributeSet attrs) {
		super(context, attrs);
		ViewUtils.applyTintAttributes(this, attrs);
	}

	@Override
	public final void setBackgroundTint(final ColorStateList tint) {
		ViewCompat.setBackgroundTintList(this, tint);
	}

	@Override
	public final void setDrawableTint(final ColorStateList tint) {
	}

	@Override
	public final boolean isTintEnabled() {
		// Left to ViewUtils, so the view keeps no flag of its own.
		return ViewUtils.isTintEnabled(this);
	}

	@Override
	public final void setTopColor(final ColorStateList color) {
	}
}
