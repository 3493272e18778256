/*
 * Settings row that shows a fixed section title. Each entry call builds a new TitleEntry from that
 * title.
 */
package com.talrerel.osmose.android.navigation.items;

import com.talrerel.osmose.android.navigation.settings.SettingsEntry;
import com.talrerel.osmose.android.navigation.settings.TitleEntry;

/** A section title of the settings. */
public final class HeaderItem extends SettingItem {
    private final String title;

    public HeaderItem(final int id, final String title) {
        super(id);
        this.title = title;
    }

    @Override
    public SettingsEntry entry() {
        return new TitleEntry(title);
    }
}
