/*
 * Settings row of type TITLE holding only the title string, set once.
 */
package com.talrerel.osmose.android.navigation.settings;

/**
 * A section title.
 */
public final class TitleEntry extends SettingsEntry {

    public final String title;

    public TitleEntry(final String title) {
        super(Type.TITLE);
        this.title = title;
    }
}
