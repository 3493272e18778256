/*
 * Stateless editor-action listener. It returns InputFactory.handleEditorAction's result, which
 * tells the TextView whether the action was consumed.
 */
package com.talrerel.osmose.android.util.views;

import android.view.KeyEvent;
import android.widget.TextView;

/**
 * Hides the keyboard on done or enter (InputFactory.handleEditorAction).
 */
final class InputEditorActionListener implements TextView.OnEditorActionListener {

	private InputEditorActionListener() {
	}

	public static TextView.OnEditorActionListener of() {
		return new InputEditorActionListener();
	}

	@Override public final boolean onEditorAction(final TextView view, final int actionId, final KeyEvent event) {
		return InputFactory.handleEditorAction(view, actionId, event);
	}
}
