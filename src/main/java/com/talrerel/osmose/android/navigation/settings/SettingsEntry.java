package com.talrerel.osmose.android.navigation.settings;

/**
 * A row of the settings list; its type picks the row's layout and binding. An EMPTY row is a
 * plain entry.
 */
public class SettingsEntry {

    public final Type type;

    public SettingsEntry(final Type type) {
        this.type = type;
    }

    public enum Type {
        TITLE, TEXT_VALUE, BUTTONS, SPINNER, SWITCH, SLIDER, BUTTON_WITH_LABEL, DECIMAL, EMPTY
    }
}
