/*
 * Declares a text input that can be set, cleared and submitted.
 */
package com.talrerel.osmose.android.ui.screen;

public interface TextInputView {
    void setText(final String text);

    void onClear();

    void onSubmit();
}
