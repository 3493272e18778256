package com.talrerel.osmose.android.styles;

import com.talrerel.osmose.android.carrion.R;

/**
 * Attribute sets of the custom views, read with obtainStyledAttributes by index. The attributes are
 * declared in this order in values/attrs.xml, so each array is sorted as obtainStyledAttributes needs.
 */
public final class StyleableIds {

	/**
	 * 0 overlay colour, 1 edges (flags), 2 radius padding, 3 circular.
	 */
	public static final int[] ShowCase = {
			R.attr.showCaseOverlayColor, R.attr.showCaseEdges, R.attr.showCaseRadiusPadding, R.attr.showCaseCircular
	};
	/**
	 * 0 drawable tint, 1 background tint, 2 top colour.
	 */
	public static final int[] TintableInput = {
			R.attr.tintableDrawableTint, R.attr.tintableBackgroundTint, R.attr.tintableTopColor
	};
	/**
	 * 0 idle tint, 1 active tint.
	 */
	public static final int[] MarkerImageButton = {R.attr.markerIdleTint, R.attr.markerActiveTint};

	private StyleableIds() {
	}
}
