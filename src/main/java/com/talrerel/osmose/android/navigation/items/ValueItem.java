/*
 * Read-only settings row that pairs a label with a text value. Both are fixed when the item is
 * made, so showing a new value needs a new item.
 */
package com.talrerel.osmose.android.navigation.items;

import com.talrerel.osmose.android.navigation.settings.SettingsEntry;
import com.talrerel.osmose.android.navigation.settings.TextValueEntry;

/** A value the settings show (the login, the last update). */
public final class ValueItem extends SettingItem {
    private final String label;
    private final String value;

    public ValueItem(final int id, final String label, final String value) {
        super(id);
        this.label = label;
        this.value = value;
    }

    @Override
    public SettingsEntry entry() {
        return new TextValueEntry(label, value);
    }
}
