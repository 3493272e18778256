package com.talrerel.osmose.android.navigation.items;

import com.talrerel.osmose.android.navigation.settings.SettingsEntry;

/**
 * A row of the settings controller, identified by its position: its current values make the entry
 * the settings list shows.
 */
public abstract class SettingItem {
    public final int id;

    protected SettingItem(final int id) {
        this.id = id;
    }

    /** The stored values are read each time the row is drawn: nothing to read again here. */
    public void refresh() {
    }

    /** The row as the list shows it now. */
    public abstract SettingsEntry entry();
}
