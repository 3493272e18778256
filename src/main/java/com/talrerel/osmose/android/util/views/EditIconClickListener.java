/*
 * Click listener bound to one field. Any click hands that field and the clicked view to
 * InputFactory.startEditing.
 */
package com.talrerel.osmose.android.util.views;

import android.view.View;
import android.widget.EditText;

/**
 * The edit icon starts editing its field (InputFactory.startEditing).
 */
final class EditIconClickListener implements View.OnClickListener {
	private final EditText editText;

	/**
	 * Private, so instances come only from of().
	 */
	private EditIconClickListener(final EditText editText) {
		this.editText = editText;
	}

	public static View.OnClickListener of(final EditText editText) {
		return new EditIconClickListener(editText);
	}

	@Override public final void onClick(final View view) {
		InputFactory.startEditing(editText, view);
	}
}
