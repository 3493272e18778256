/*
 * Settings row of type TEXT_VALUE pairing a label with a display string, both set once.
 */
package com.talrerel.osmose.android.navigation.settings;

/**
 * A label with a read-only value.
 */
public final class TextValueEntry extends SettingsEntry {

    public final String label;
    public final String value;

    public TextValueEntry(final String label, final String value) {
        super(Type.TEXT_VALUE);
        this.label = label;
        this.value = value;
    }
}
