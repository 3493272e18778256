/*
 * Click listener bound to one field. Each click passes that field and the clicked view to
 * InputFactory.validateInput.
 */
package com.talrerel.osmose.android.util.views;

import android.view.View;
import android.widget.EditText;

/**
 * The validate icon ends editing its field (InputFactory.validateInput).
 */
final class ValidateIconClickListener implements View.OnClickListener {
	private final EditText editText;

	/**
	 * Private, so instances come only from of().
	 */
	private ValidateIconClickListener(final EditText editText) {
		this.editText = editText;
	}

	public static View.OnClickListener of(final EditText editText) {
		return new ValidateIconClickListener(editText);
	}

	@Override public final void onClick(final View view) {
		InputFactory.validateInput(editText, view);
	}
}
