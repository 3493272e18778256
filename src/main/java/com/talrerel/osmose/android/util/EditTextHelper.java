package com.talrerel.osmose.android.util;

import android.text.InputFilter;
import android.text.Spanned;
import android.view.View;
import android.widget.EditText;

/**
 * Utilities to handle interraction with user inputs.
 */
public final class EditTextHelper {
	
	/**
	 * Listener used to warn caller to new field's text or focus.
	 */
	public interface TextChangeListener {
		
		/**
		 * Called only when the field loses focus, with its current text.
		 */
		public void onTextCommitted(CharSequence chars);
		
		public void onFocusChanged(boolean focused);
	}
	
	/**
	 * Throws away all changes in a field which are out of range.
	 */
	public static final class MaxValueFilter implements InputFilter {
		/**
		 * Rejects any edit whose resulting text would not parse as an int up to maxValue.
		 */
		private final int maxValue;
		
		/**
		 * Creates a filter with max possible value.
		 */
		public MaxValueFilter(final int maxValue) {
			this.maxValue = maxValue;
		}
		
		/*
		 * (non-Javadoc)
		 * 
		 * @see android.text.InputFilter#filter(java.lang.CharSequence, int,
		 * int, android.text.Spanned, int, int)
		 */
		@Override
		public CharSequence filter(final CharSequence source,
				final int start,
				final int end,
				final Spanned dest,
				final int dstart,
				final int dend) {
			
			String result = null;
			
			// Compute the result of the future updated text.
			try {
				final String input = source.subSequence(start, end).toString();
				// Builds the text as it would be after the edit. For example, dest "12", typing
				// "5" at the end and max 100 gives "125", which is rejected.
				final String newVal = dest.toString().substring(0, dstart) + input
						+ dest.toString().substring(dend, dest.toString().length());
				final int newTotal = Integer.parseInt(newVal);
				
				// Per the InputFilter contract, null keeps the edit and "" discards it.
				result = newTotal <= this.maxValue ? null : "";
			} catch (final NumberFormatException nfe) {
				// Reject the change when the future text isn't a number.
				result = "";
			}
			
			return result;
		}
	}
	
	/**
	 * Fixes text values for a range of int on field commit.
	 */
	public static final class RangeFocusListener implements View.OnFocusChangeListener {
		private final int max;
		/**
		 * Package-private so ResetTextRunnable can read the minimum.
		 */
		final int min;
		
		/**
		 * Creates a listener clamping the field's value between min and max.
		 */
		public RangeFocusListener(final int min, final int max) {
			this.min = min;
			this.max = max;
		}
		
		@Override
		public void onFocusChange(final View v, final boolean hasFocus) {
			try {
				// Only a commit (focus lost) is corrected, never while typing.
				if (!hasFocus) {
					// Empty or non-numeric text, or text out of int range, throws and ends in the
					// reset to min.
					final int value = Integer.valueOf(((EditText) v).getText().toString());
					
					// Clamp the value into the range.
					final int newValue;
					// For example, min 1 and max 10 turn 15 into 10 and 0 into 1.
					if (value < this.min) {
						newValue = this.min;
					} else if (value > this.max) {
						newValue = this.max;
					} else {
						newValue = value;
					}
					
					// Posted so the text change happens after the focus change has been handled.
					v.post(SetTextRunnable.create(v, newValue));
				}
			} catch (final NumberFormatException e) {
				// Otherwise clear it and replace it by a correct value.
				v.post(ResetTextRunnable.create(this, v));
			}
		}
	}
}
