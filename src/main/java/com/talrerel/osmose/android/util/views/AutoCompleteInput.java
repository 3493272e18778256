/*
 * Auto-complete text field that suggests after one character, tints its compound and background
 * drawables, and puts back the window's system UI visibility flags read when it was created. The
 * flags are restored when editing ends with done or enter, when back is released before the
 * keyboard, on focus loss and on detachment. The view registers itself as its own editor-action
 * listener and forwards to any caller listener afterwards. Tints set through the TintableInput
 * methods are re-applied to the drawables already in place.
 */
package com.talrerel.osmose.android.util.views;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewParent;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import com.talrerel.osmose.android.carrion.R;
import com.talrerel.osmose.android.util.ResourceUtils;
import com.talrerel.osmose.android.util.ViewUtils;

public final class AutoCompleteInput extends android.support.v7.widget.AppCompatAutoCompleteTextView implements
		TextView.OnEditorActionListener, TintableInput {

	/**
	 * Boxed so that null means nothing was captured, which happens when the context is not an
	 * Activity; restoreSystemUiVisibility then does nothing.
	 */
	private Integer savedSystemUiVisibility;
	/**
	 * Caller's listener; the view itself stays registered with the superclass and forwards to this
	 * one.
	 */
	private TextView.OnEditorActionListener editorActionListener;
	private ColorStateList drawableTint;
	private ColorStateList backgroundTint;

	public AutoCompleteInput(final Context context) {
		super(context);
		init(context, null);
	}

	public AutoCompleteInput(
			final Context context,
			final AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs);
	}

	public AutoCompleteInput(
			final Context context,
			final AttributeSet attrs,
			final int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init(context, attrs);
	}

	/**
	 * Shared by all constructors; the flags are read from the activity's decor view so later
	 * restores return the window to that state.
	 */
	private void init(
			final Context context,
			final AttributeSet attrs) {
		if (context instanceof Activity) {
			savedSystemUiVisibility =
					((Activity) context).getWindow().getDecorView().getSystemUiVisibility();
		}
		// Goes through super because the override below only stores the listener, which keeps this
		// view's own onEditorAction in the chain.
		super.setOnEditorActionListener(this);
		setThreshold(1);
		ViewUtils.applyTintAttributes(this, attrs);
		// Layout previews skip font loading, and a null typeface keeps the default one.
		if (!isInEditMode()) {
			final Typeface typeface =
					ResourceUtils.loadTypeface(
							getContext(), attrs, getResources().getString(R.string.font_general));
			if (typeface != null) {
				setTypeface(typeface);
			}
		}
		setText(getText());
	}

	@Override
	protected final void onFocusChanged(
			final boolean focused, final int direction, final Rect previouslyFocusedRect) {
		// Only focus loss restores; gaining focus changes nothing here.
		if (!focused) {
			restoreSystemUiVisibility();
		}
		super.onFocusChanged(focused, direction, previouslyFocusedRect);
	}

	@Override
	public final void setOnEditorActionListener(final TextView.OnEditorActionListener l) {
		editorActionListener = l;
	}

	@Override
	public final boolean onEditorAction(
			final TextView v, final int actionId, final KeyEvent event) {
		// IME_NULL is what an enter key reports, so done and enter both end editing; without a
		// caller listener the result is false and default handling goes on.
		if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_NULL) {
			restoreSystemUiVisibility();
		}
		return editorActionListener != null &&
				editorActionListener.onEditorAction(v, actionId, event);
	}

	@Override
	public final boolean onKeyPreIme(final int keyCode, final KeyEvent event) {
		// Acts on release so one back press restores once, and returns the superclass result so
		// the key still reaches the input method.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
			restoreSystemUiVisibility();
		}
		return super.onKeyPreIme(keyCode, event);
	}

	@Override
	protected final void onDetachedFromWindow() {
		// Keyboard hidden and flags restored while still attached, before the superclass detaches
		// the view.
		ViewUtils.hideKeyboard(this);
		restoreSystemUiVisibility();
		super.onDetachedFromWindow();
	}

	/**
	 * Climbs to the topmost ancestor that is a View. Example: field in a layout in the decor view:
	 * the walk moves to the layout, then the decor view, whose parent is not a View, so the decor
	 * view gets the flags; with no parent the field applies them to itself.
	 */
	private void restoreSystemUiVisibility() {
		if (savedSystemUiVisibility != null) {
			ViewParent parent = getParent();
			while (parent != null && parent.getParent() instanceof View) {
				parent = parent.getParent();
			}
			((View) (parent == null ? this : parent)).setSystemUiVisibility(
					savedSystemUiVisibility);
		}
	}

	@Override
	public final void setCompoundDrawables(final Drawable left, final Drawable top,
										   final Drawable right, final Drawable bottom) {
		final Drawable drawableLeft = ViewUtils.tintDrawable(left, drawableTint, true);
		final Drawable drawableTop = ViewUtils.tintDrawable(top, drawableTint, true);
		final Drawable drawableRight = ViewUtils.tintDrawable(right, drawableTint, true);
		final Drawable drawableBottom = ViewUtils.tintDrawable(bottom, drawableTint, true);
		super.setCompoundDrawables(drawableLeft, drawableTop, drawableRight, drawableBottom);
		// Layout direction and relative drawables are missing on older platforms.
		try {
			// Relative drawables run start, top, end, bottom, so in right-to-left layouts the
			// right drawable is passed as start to stay on the right side.
			if (getLayoutDirection() == View.LAYOUT_DIRECTION_RTL) {
				setCompoundDrawablesRelative(
						drawableRight, drawableTop, drawableLeft, drawableBottom);
			} else {
				setCompoundDrawablesRelative(
						drawableLeft, drawableTop, drawableRight, drawableBottom);
			}
		} catch (NoSuchMethodError e) {
			// If only getLayoutDirection is missing the relative setter is still tried left to
			// right; if that is missing too, the absolute drawables set above remain.
			try {
				setCompoundDrawablesRelative(
						drawableLeft, drawableTop, drawableRight, drawableBottom);
			} catch (NoSuchMethodError ignored) {
			}
		}
	}

	@Override
	public final void setBackgroundDrawable(final Drawable background) {
		// Both background setters tint with backgroundTint, so the tint holds whichever one is
		// used.
		super.setBackgroundDrawable(ViewUtils.tintDrawable(
				background, backgroundTint, false));
	}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	@Override
	public final void setBackground(final Drawable background) {
		super.setBackground(ViewUtils.tintDrawable(background, backgroundTint, false));
	}

	@Override
	public final void setDrawableTint(final ColorStateList tint) {
		drawableTint = tint;
		// Re-sets the current drawables through the override above so the new tint reaches them;
		// indexes 0 to 3 are read as left, top, right, bottom.
		final Drawable[] drawables = ViewUtils.getCompoundDrawables(this);
		setCompoundDrawables(drawables[0], drawables[1], drawables[2], drawables[3]);
		refreshDrawableState();
	}

	@Override
	public final void setBackgroundTint(final ColorStateList tint) {
		backgroundTint = tint;
		// A null tint leaves the current background untouched.
		if (backgroundTint != null) {
			ViewUtils.tintBackground(this, getBackground());
		}
	}

	@Override
	public final boolean isTintEnabled() {
		return ViewUtils.isTintEnabled(this);
	}

	@Override
	public final void setTopColor(final ColorStateList color) {
		// A null color is ignored and the text keeps its current color.
		if (color != null) {
			setTextColor(color);
		}
	}
}
