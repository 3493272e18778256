/*
 * Settings row for the full download. It fixes at construction a status text, icon and colour
 * resources, and a button with its click listener and enabled flag.
 */
package com.talrerel.osmose.android.navigation.items;

import android.view.View;

import com.talrerel.osmose.android.navigation.settings.ButtonLabelEntry;
import com.talrerel.osmose.android.navigation.settings.SettingsEntry;

/** The full download: its state (text and icon in its colour) and its button. */
public final class DownloadItem extends SettingItem {
    private final String text;
    private final int iconRes;
    private final int colorRes;
    private final String buttonText;
    private final View.OnClickListener listener;
    private final boolean enabled;

    public DownloadItem(final int id, final String text, final int iconRes, final int colorRes,
                        final String buttonText, final View.OnClickListener listener, final boolean enabled) {
        super(id);
        this.text = text;
        this.iconRes = iconRes;
        this.colorRes = colorRes;
        this.buttonText = buttonText;
        this.listener = listener;
        this.enabled = enabled;
    }

    @Override
    public SettingsEntry entry() {
        // The argument order differs from the constructor's: the button text, listener and enabled
        // flag come first, then the status text, then the colour before the icon, matching
        // ButtonLabelEntry's parameters.
        return new ButtonLabelEntry(buttonText, listener, enabled, text, colorRes, iconRes);
    }
}
