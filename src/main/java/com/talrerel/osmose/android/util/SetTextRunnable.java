package com.talrerel.osmose.android.util;

import android.view.View;
import android.widget.EditText;

import java.util.Locale;

/**
 * Sets a corrected value on a field after focus lost.
 */
final class SetTextRunnable implements Runnable {
	/**
	 * Posted by RangeFocusListener with a value already clamped into its range.
	 */
	private final int value;
	private final View view;
	
	/**
	 * The view must be an EditText when run() executes.
	 */
	private SetTextRunnable(final View view, final int value) {
		this.view = view;
		this.value = value;
	}
	
	public static Runnable create(final View view, final int value) {
		return new SetTextRunnable(view, value);
	}
	
	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Runnable#run()
	 */
	@Override
	public void run() {
		((EditText) this.view).setText(String.format(Locale.getDefault(), "%d", this.value));
	}
}
