package com.talrerel.osmose.android.util;

import android.view.View;
import android.widget.EditText;

import java.util.Locale;

/**
 * Replaces an invalid value of a field by the range minimum after focus lost.
 */
final class ResetTextRunnable implements Runnable {
	/**
	 * The minimum is read only when run() executes, from the listener that posted this runnable.
	 */
	private final EditTextHelper.RangeFocusListener listener;
	private final View view;
	
	/**
	 * The view must be an EditText when run() executes.
	 */
	private ResetTextRunnable(final EditTextHelper.RangeFocusListener listener, final View view) {
		this.listener = listener;
		this.view = view;
	}
	
	public static Runnable create(final EditTextHelper.RangeFocusListener listener, final View v) {
		return new ResetTextRunnable(listener, v);
	}
	
	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Runnable#run()
	 */
	@Override
	public void run() {
		((EditText) this.view).setText(String.format(Locale.getDefault(), "%d", this.listener.min));
	}
}
