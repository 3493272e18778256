/*
 * Settings row for an on/off setting. The label and the change listener are fixed, while the
 * checked state comes from the supplier at each entry call.
 */
package com.talrerel.osmose.android.navigation.items;

import android.widget.CompoundButton;

import com.talrerel.osmose.android.navigation.settings.SettingsEntry;
import com.talrerel.osmose.android.navigation.settings.SwitchEntry;

import java.util.function.BooleanSupplier;

/** A setting switched on and off; it shows the stored value each time it is drawn. */
public final class ToggleItem extends SettingItem {
    private final String label;
    private final BooleanSupplier value;
    private final CompoundButton.OnCheckedChangeListener listener;

    public ToggleItem(final int id, final String label, final BooleanSupplier value,
                      final CompoundButton.OnCheckedChangeListener listener) {
        super(id);
        this.label = label;
        this.value = value;
        this.listener = listener;
    }

    @Override
    public SettingsEntry entry() {
        // Reading the supplier here keeps the switch in step with the stored value whenever the
        // list redraws this row.
        return new SwitchEntry(label, value.getAsBoolean(), listener);
    }
}
