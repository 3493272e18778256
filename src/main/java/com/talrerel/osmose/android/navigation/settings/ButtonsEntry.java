/*
 * Immutable settings row of type BUTTONS that pairs each of three button texts with its click
 * listener, set once at construction and read directly through public final fields.
 */
package com.talrerel.osmose.android.navigation.settings;

import android.view.View;

/**
 * One to three buttons; a second or third text left null hides that button.
 */
public final class ButtonsEntry extends SettingsEntry {

    public final String firstText;
    public final View.OnClickListener firstListener;
    public final String secondText;
    /**
     * Paired with secondText; the constructor stores it even when that text is null.
     */
    public final View.OnClickListener secondListener;
    public final String thirdText;
    public final View.OnClickListener thirdListener;

    public ButtonsEntry(final String firstText, final View.OnClickListener firstListener,
                        final String secondText, final View.OnClickListener secondListener,
                        final String thirdText, final View.OnClickListener thirdListener) {
        // The type is fixed to BUTTONS here, so every instance of this class gets the buttons
        // layout, whatever the caller passes.
        super(Type.BUTTONS);
        this.firstText = firstText;
        this.firstListener = firstListener;
        this.secondText = secondText;
        this.secondListener = secondListener;
        this.thirdText = thirdText;
        this.thirdListener = thirdListener;
    }
}
