/*
 * Builds labelled input rows from the item_input layout: it creates an auto-complete, decimal or
 * plain edit text, sets its done action, input type and single line, and places it in the row's
 * TextInputLayout. bindFocusListeners then wires the field's editor-action and focus listeners
 * and, when both icons exist, the edit and validate icons, which swap by fading as focus comes and
 * goes. The package-level handlers hold the behaviour for those events: hiding the keyboard on
 * done or enter, fading icons and relaying focus changes, showing the keyboard and clearing focus.
 */
package com.talrerel.osmose.android.util.views;

import android.content.Context;
import android.support.design.widget.TextInputLayout;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.talrerel.osmose.android.carrion.R;
import com.talrerel.osmose.android.util.ViewUtils;

public final class InputFactory {

	/**
	 * Shortest form: icons shown and an auto-complete field.
	 */
	public static InputHolder createInput(
			final LayoutInflater inflater,
			final ViewGroup parent,
			final String hint,
			final View.OnFocusChangeListener... onFocusChangeListeners) {
		return createInput(
				inflater, parent, hint,
				true, InputType.AUTOCOMPLETE_TEXT, onFocusChangeListeners);
	}

	public static InputHolder createInput(
			final LayoutInflater inflater,
			final ViewGroup parent,
			final String hint,
			final boolean withIcons,
			final InputType inputType,
			final View.OnFocusChangeListener... onFocusChangeListeners) {
		final InputHolder holder = new InputHolder();
		holder.view = inflater.inflate(R.layout.item_input, parent, false);
		final TextInputLayout textInputLayout =
				(TextInputLayout) holder.view.findViewById(R.id.item_input_inputlayout);
		// The default branch throws for any value beyond the three listed; a null inputType fails
		// earlier, since switching on a null enum throws NullPointerException.
		switch (inputType) {
			case AUTOCOMPLETE_TEXT:
				holder.editText = new AutoCompleteInput(textInputLayout.getContext());
				break;
			case NUMBER:
				holder.editText = new DecimalEditText(textInputLayout.getContext());
				break;
			case TEXT:
				holder.editText = new TalrerelEditText(textInputLayout.getContext());
				break;
			default:
				throw new IllegalArgumentException("Unsupported input type : " + inputType);
		}
		// Done pairs with handleEditorAction, which hides the keyboard for that action.
		holder.editText.setImeOptions(EditorInfo.IME_ACTION_DONE);
		// Focusing the field selects its whole text, so typing replaces it.
		holder.editText.setSelectAllOnFocus(true);
		// Number fields accept digits and a decimal point; the others get a text class without
		// suggestions.
		if (inputType == InputType.NUMBER) {
			holder.editText.setInputType(
					android.text.InputType.TYPE_CLASS_NUMBER |
							android.text.InputType.TYPE_NUMBER_FLAG_DECIMAL);
		} else {
			// Visible-password needs the text class; TextView then forces monospace, so the
			// view's own typeface is put back.
			final android.graphics.Typeface typeface = holder.editText.getTypeface();
			holder.editText.setInputType(
					android.text.InputType.TYPE_CLASS_TEXT |
							android.text.InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS |
							android.text.InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
			holder.editText.setTypeface(typeface);
		}
		holder.editText.setMaxLines(1);
		// The field is made in code and put inside the layout, which shows the hint as its label.
		textInputLayout.addView(holder.editText);
		textInputLayout.setHint(hint);
		View editIcon = null;
		View validateIcon = null;
		// Without icons the whole icon container is removed and both icon references stay null, so
		// bindFocusListeners skips icon handling.
		if (withIcons) {
			editIcon = holder.view.findViewById(R.id.item_input_icon_edit);
			validateIcon = holder.view.findViewById(R.id.item_input_icon_validate);
		} else {
			((ViewGroup) holder.view).removeView(holder.view.findViewById(R.id.item_input_icons));
		}
		bindFocusListeners(holder.editText, editIcon, validateIcon, onFocusChangeListeners);
		return holder;
	}

	public static void bindFocusListeners(
			final EditText editText,
			final View editIcon,
			final View validateIcon,
			final View.OnFocusChangeListener... onFocusChangeListeners) {
		// Icons are handled only when both are present; a single icon counts as none.
		final boolean withIcons = editIcon != null && validateIcon != null;
		// Replaces any listeners already on the field; an AutoCompleteInput stores this one and
		// calls it after its own visibility restore.
		editText.setOnEditorActionListener(InputEditorActionListener.of());
		editText.setOnFocusChangeListener(InputFocusChangeListener.of(withIcons, editIcon, validateIcon, onFocusChangeListeners));
		if (withIcons) {
			// Icons start in the state that matches current focus, set instantly so no fade plays
			// when the row is built.
			animateIcons(editIcon, validateIcon, editText.hasFocus(),
					ViewUtils.AnimationCallback.INSTANT);
			editIcon.setOnClickListener(EditIconClickListener.of(editText));
			validateIcon.setOnClickListener(ValidateIconClickListener.of(editText));
		}
	}

	// Hides the keyboard when the done or enter action is triggered.
	static boolean handleEditorAction(
			final TextView view,
			final int actionId,
			final KeyEvent event) {
		final boolean handled;
		// Any action other than done or IME_NULL returns false so the framework's default handling
		// continues.
		if (actionId != EditorInfo.IME_ACTION_DONE && actionId != EditorInfo.IME_NULL) {
			handled = false;
		} else {
			ViewUtils.hideKeyboard(view);
			handled = true;
		}
		return handled;
	}

	static void handleFocusChange(
			final boolean withIcons,
			final View editIcon,
			final View validateIcon,
			final View.OnFocusChangeListener[] onFocusChangeListeners,
			final View view,
			final boolean hasFocus) {
		if (withIcons) {
			animateIcons(editIcon, validateIcon, hasFocus, ViewUtils.AnimationCallback.ANIMATE);
		}
		// Extra listeners run after the icon fade starts, in the order given; with none the loop
		// does nothing.
		for (final View.OnFocusChangeListener listener : onFocusChangeListeners) {
			listener.onFocusChange(view, hasFocus);
		}
	}

	static void startEditing(final EditText editText, final View view) {
		editText.requestFocus();
		if (editText != null) {
			((InputMethodManager) editText.getContext().getSystemService(Context.INPUT_METHOD_SERVICE))
					.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
		}
	}

	/**
	 * Hides the keyboard through the given view, then drops focus, which fires the field's focus
	 * listener.
	 */
	static void validateInput(final EditText editText, final View view) {
		ViewUtils.hideKeyboard(view);
		editText.clearFocus();
	}

	/**
	 * Focused: edit icon fades out and validate icon fades in; unfocused: the reverse. The
	 * callback decides between an instant switch and an animation.
	 */
	private static void animateIcons(
			final View editIcon,
			final View validationIcon,
			final boolean hasFocus,
			final ViewUtils.AnimationCallback animationCallback) {
		final ViewUtils.AlphaTransition fadeOutEdit =
				ViewUtils.AlphaTransition.create(
						editIcon,
						hasFocus ?
								ViewUtils.AnimationType.ALPHA_OUT :
								ViewUtils.AnimationType.ALPHA_IN);
		fadeOutEdit.callback = animationCallback;
		fadeOutEdit.start();
		final ViewUtils.AlphaTransition fadeInValidation =
				ViewUtils.AlphaTransition.create(
						validationIcon,
						hasFocus ?
								ViewUtils.AnimationType.ALPHA_IN :
								ViewUtils.AnimationType.ALPHA_OUT);
		fadeInValidation.callback = animationCallback;
		fadeInValidation.start();
	}

	public enum InputType {
		AUTOCOMPLETE_TEXT, NUMBER, TEXT
	}

	/**
	 * view is the inflated row root to add to a parent; editText is the field created for it.
	 */
	public static final class InputHolder {
		public View view;
		public EditText editText;
	}
}
