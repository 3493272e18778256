package com.talrerel.osmose.android.util.views;

import android.content.Context;
import android.graphics.Rect;
import android.text.InputFilter;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.inputmethod.EditorInfo;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * The app's decimal number field. A typed value is committed when the field loses focus or the
 * keyboard's done key is pressed: kept within the format's range, rounded to its fraction digits,
 * shown and handed to the listener.
 */
public class DecimalEditText extends TalrerelEditText {

	/** Receives each committed value. */
	public interface Listener {
		void onValueChanged(BigDecimal value);
	}

	private Listener listener;
	private BigDecimal minValue;
	private BigDecimal maxValue;
	private int fractionDigits;
	private BigDecimal value;

	public DecimalEditText(final Context context) {
		super(context);
		setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
	}

	public DecimalEditText(final Context context, final AttributeSet attrs) {
		super(context, attrs);
		setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
	}

	public final void setListener(final Listener listener) {
		this.listener = listener;
	}

	/** Sets the range and the digits a value may have; null bounds leave that side open. */
	public final void setFormat(final BigDecimal minValue, final BigDecimal maxValue,
			final int integerDigits, final int fractionDigits) {
		this.minValue = minValue;
		this.maxValue = maxValue;
		this.fractionDigits = fractionDigits;
		setFilters(new InputFilter[] {
				new InputFilter.LengthFilter(integerDigits + (fractionDigits > 0 ? fractionDigits + 1 : 0)) });
	}

	/** Shows the value rounded to the fraction digits, without calling the listener. */
	public final void setValue(final BigDecimal newValue) {
		value = newValue == null ? null : newValue.setScale(fractionDigits, RoundingMode.HALF_UP);
		setText(value == null ? "" : value.toPlainString());
	}

	@Override
	protected void onFocusChanged(final boolean focused, final int direction, final Rect previouslyFocusedRect) {
		super.onFocusChanged(focused, direction, previouslyFocusedRect);
		if (!focused) {
			commit();
		}
	}

	@Override
	public void onEditorAction(final int actionCode) {
		super.onEditorAction(actionCode);
		if (actionCode == EditorInfo.IME_ACTION_DONE) {
			commit();
		}
	}

	private void commit() {
		BigDecimal typed;
		try {
			typed = new BigDecimal(getText().toString());
		} catch (final NumberFormatException e) {
			typed = value;
		}
		if (typed == null) {
			return;
		}
		if (minValue != null && typed.compareTo(minValue) < 0) {
			typed = minValue;
		} else if (maxValue != null && typed.compareTo(maxValue) > 0) {
			typed = maxValue;
		}
		setValue(typed);
		if (listener != null) {
			listener.onValueChanged(value);
		}
	}
}
