/*
 * Immutable settings entry of type BUTTON_WITH_LABEL. It holds a button with its text, click
 * listener and enabled flag, shown next to a label that carries a tinted icon.
 */
package com.talrerel.osmose.android.navigation.settings;

import android.view.View;

/**
 * A button beside a label that carries a tinted icon.
 */
public final class ButtonLabelEntry extends SettingsEntry {

    public final String buttonText;
    public final View.OnClickListener listener;
    public final boolean enabled;
    public final String label;
    /**
     * Resource ids for the tint colour and for the icon drawn beside the label.
     */
    public final int tintRes;
    public final int iconRes;

    public ButtonLabelEntry(final String buttonText, final View.OnClickListener listener,
                            final boolean enabled, final String label, final int tintRes,
                            final int iconRes) {
        super(Type.BUTTON_WITH_LABEL);
        this.buttonText = buttonText;
        this.listener = listener;
        this.enabled = enabled;
        this.label = label;
        this.tintRes = tintRes;
        this.iconRes = iconRes;
    }
}
