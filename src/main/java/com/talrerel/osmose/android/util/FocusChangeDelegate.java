/*
 * Chains focus handling for a numeric field. The range listener corrects the text first. On focus
 * loss the keyboard is hidden and the text listener gets the field's text. Finally the focus
 * change itself is reported.
 */
package com.talrerel.osmose.android.util;

import android.view.View;
import android.widget.EditText;

public final class FocusChangeDelegate implements View.OnFocusChangeListener {
	private final EditTextHelper.RangeFocusListener rangeListener;
	private final EditTextHelper.TextChangeListener textListener;
	
	private FocusChangeDelegate(final EditTextHelper.RangeFocusListener listener, final EditTextHelper.TextChangeListener textListener) {
		this.rangeListener = listener;
		this.textListener = textListener;
	}
	
	public static View.OnFocusChangeListener create(
			final EditTextHelper.RangeFocusListener listener,
			final EditTextHelper.TextChangeListener textListener) {
		return new FocusChangeDelegate(listener, textListener);
	}
	
	@Override
	public void onFocusChange(final View v, final boolean hasFocus) {
		// rangeListener must be non-null, while textListener may be null. The range correction is
		// posted to the view rather than applied at once.
		this.rangeListener.onFocusChange(v, hasFocus);
		if (!hasFocus) {
			ViewUtils.hideKeyboard(v);
			// Only report field content if user lost focus.
			if (this.textListener != null) {
				this.textListener.onTextCommitted(((EditText) v).getText());
			}
		}
		// Announce focus change.
		if (this.textListener != null) {
			this.textListener.onFocusChanged(hasFocus);
		}
	}
}
