/*
 * Settings row with no content. It produces an EMPTY-typed entry that separates two sections of
 * the list.
 */
package com.talrerel.osmose.android.navigation.items;

import com.talrerel.osmose.android.navigation.settings.SettingsEntry;

/** Space between two sections of the settings. */
public final class SpacerItem extends SettingItem {

    public SpacerItem(final int id) {
        super(id);
    }

    @Override
    public SettingsEntry entry() {
        return new SettingsEntry(SettingsEntry.Type.EMPTY);
    }
}
