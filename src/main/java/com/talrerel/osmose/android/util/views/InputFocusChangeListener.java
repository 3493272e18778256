/*
 * Focus listener that stores one input's icon setup. On every focus change it passes that setup,
 * with the view and its new state, to InputFactory.handleFocusChange.
 */
package com.talrerel.osmose.android.util.views;

import android.view.View;

/**
 * Swaps the input's icons and calls the extra focus listeners (InputFactory.handleFocusChange).
 */
final class InputFocusChangeListener implements View.OnFocusChangeListener {
	/**
	 * Passed on unchanged; InputFactory decides what it does.
	 */
	private final boolean withIcons;
	private final View editIcon;
	private final View validateIcon;
	/**
	 * The array reference is kept as given, so later changes to its elements are seen on each
	 * focus change.
	 */
	private final View.OnFocusChangeListener[] listeners;

	private InputFocusChangeListener(final boolean withIcons, final View editIcon, final View validateIcon,
			final View.OnFocusChangeListener[] listeners) {
		this.withIcons = withIcons;
		this.editIcon = editIcon;
		this.validateIcon = validateIcon;
		this.listeners = listeners;
	}

	public static View.OnFocusChangeListener of(final boolean withIcons, final View editIcon, final View validateIcon,
			final View.OnFocusChangeListener[] listeners) {
		return new InputFocusChangeListener(withIcons, editIcon, validateIcon, listeners);
	}

	@Override public final void onFocusChange(final View view, final boolean hasFocus) {
		InputFactory.handleFocusChange(withIcons, editIcon, validateIcon, listeners, view, hasFocus);
	}
}
