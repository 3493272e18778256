package com.talrerel.osmose.android.util.views;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.talrerel.osmose.android.carrion.R;

/**
 * Inflates item_button, whose root must be an TalrerelButton. The drawable is a resource id
 * shown above the text, and 0 shows none.
 */
public final class ButtonFactory {

	public static TalrerelButton createButton(
			final LayoutInflater inflater,
			final ViewGroup parent,
			final String text,
			final int drawable,
			final View.OnClickListener onClickListener) {
		final TalrerelButton button =
				(TalrerelButton)
						inflater.inflate(
								R.layout.item_button,
								parent,
								false);
		button.setText(text);
		button.setCompoundDrawablesWithIntrinsicBounds(
				0, drawable, 0, 0);
		button.setOnClickListener(onClickListener);
		return button;
	}
}
