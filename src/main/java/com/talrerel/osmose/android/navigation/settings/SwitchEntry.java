/*
 * Settings row of type SWITCH holding a label, the initial checked state and the change listener,
 * all final.
 */
package com.talrerel.osmose.android.navigation.settings;

import android.widget.CompoundButton;

/**
 * A label with an on/off switch.
 */
public final class SwitchEntry extends SettingsEntry {

    public final String label;
    /**
     * Initial state only; because the entry is immutable, a new state needs a new SwitchEntry.
     */
    public final boolean checked;
    public final CompoundButton.OnCheckedChangeListener listener;

    public SwitchEntry(final String label, final boolean checked,
                       final CompoundButton.OnCheckedChangeListener listener) {
        super(Type.SWITCH);
        this.label = label;
        this.checked = checked;
        this.listener = listener;
    }
}
