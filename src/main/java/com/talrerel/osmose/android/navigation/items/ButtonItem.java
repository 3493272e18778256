/*
 * Settings row holding a main button and an optional second one. The second button's label and
 * listener are public fields and may be set after construction.
 */
package com.talrerel.osmose.android.navigation.items;

import android.view.View;

import com.talrerel.osmose.android.navigation.settings.ButtonsEntry;
import com.talrerel.osmose.android.navigation.settings.SettingsEntry;

/** An action of the settings, with an optional second action beside it. */
public final class ButtonItem extends SettingItem {
    private final String label;
    private final View.OnClickListener listener;
    public String secondaryLabel;
    public View.OnClickListener secondaryListener;

    public ButtonItem(final int id, final String label, final View.OnClickListener listener) {
        super(id);
        this.label = label;
        this.listener = listener;
    }

    @Override
    public SettingsEntry entry() {
        // The second action is read at each call, so a later change to it shows the next time the
        // row is drawn. The last two arguments are always null.
        return new ButtonsEntry(label, listener, secondaryLabel, secondaryListener, null, null);
    }
}
