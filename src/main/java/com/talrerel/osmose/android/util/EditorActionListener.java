package com.talrerel.osmose.android.util;

import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

/**
 * Shared listener for text fields, registered using
 * {@link TextView#setOnEditorActionListener(android.widget.TextView.OnEditorActionListener)}.
 * 
 * When the "done" action is pressed, the listener clears the focus of the text field.
 */
public final class EditorActionListener implements TextView.OnEditorActionListener {
	/**
	 * The single application instance.
	 */
	private static final EditorActionListener instance = new EditorActionListener();
	
	/**
	 * Returns the single application instance for this class.
	 * 
	 * @return The editor action listener instance.
	 */
	public static TextView.OnEditorActionListener getInstance() {
		// One shared stateless instance serves every field.
		return EditorActionListener.instance;
	}
	
	/**
	 * To not allow direct instantiation.
	 */
	private EditorActionListener() {
	}
	
	@Override
	public boolean onEditorAction(final TextView view, final int actionId, final KeyEvent event) {
		/* When the done key is pressed... */
		if (actionId == EditorInfo.IME_ACTION_DONE) {
			/* Clear the focus and signal as event consumed */
			view.clearFocus();
			// Clearing focus triggers the field's focus listeners, for example a
			// FocusChangeDelegate commit.
			return true;
		}
		
		// Other actions are left to the default handling.
		return false;
	}
}
