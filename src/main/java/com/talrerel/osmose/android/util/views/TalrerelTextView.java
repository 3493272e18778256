package com.talrerel.osmose.android.util.views;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

import com.talrerel.osmose.android.util.ViewUtils;

import java.io.File;

/**
 * The app's text view. A view set for symbols shows its text in the font file it is given (the
 * catalog's symbols font); the others keep their font.
 */
public class TalrerelTextView extends AppCompatTextView implements TintableInput {

	private boolean forSymbols;

	public TalrerelTextView(final Context context) {
		super(context);
	}

	public TalrerelTextView(final Context context, final AttributeSet attrs) {
		super(context, attrs);
		ViewUtils.applyTintAttributes(this, attrs);
	}

	public final void setIsForSymbols(final boolean forSymbols) {
		this.forSymbols = forSymbols;
	}

	/**
	 * A null or unreadable file gives the default font back.
	 */
	public final void setFont(final File font) {
		if (forSymbols) {
			Typeface typeface = Typeface.DEFAULT;
			if (font != null) {
				try {
					typeface = Typeface.createFromFile(font);
				} catch (final RuntimeException e) {
					typeface = Typeface.DEFAULT;
				}
			}
			setTypeface(typeface);
		}
	}

	/** Tints the compound drawables with one color. */
	public final void setDrawableTint(final int color) {
		setDrawableTint(ColorStateList.valueOf(color));
	}

	@Override
	public final void setDrawableTint(final ColorStateList tint) {
		final Drawable[] drawables = ViewUtils.getCompoundDrawables(this);
		setCompoundDrawablesWithIntrinsicBounds(
				ViewUtils.tintDrawable(drawables[0], tint, true),
				ViewUtils.tintDrawable(drawables[1], tint, true),
				ViewUtils.tintDrawable(drawables[2], tint, true),
				ViewUtils.tintDrawable(drawables[3], tint, true));
	}

	@Override
	public final void setBackgroundTint(final ColorStateList tint) {
		ViewCompat.setBackgroundTintList(this, tint);
	}

	@Override
	public final boolean isTintEnabled() {
		return ViewUtils.isTintEnabled(this);
	}

	@Override
	public final void setTopColor(final ColorStateList color) {
		if (color != null) {
			setTextColor(color);
		}
	}
}
