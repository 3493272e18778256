/*
 * Settings row of type SPINNER holding a label, the adapter of choices, the selected index and the
 * item-selected listener, all fixed at construction.
 */
package com.talrerel.osmose.android.navigation.settings;

import android.widget.AdapterView;
import android.widget.SpinnerAdapter;

/**
 * A label with a choice among the adapter's values.
 */
public final class SpinnerEntry extends SettingsEntry {

    public final String label;
    public final SpinnerAdapter adapter;
    /**
     * Index into the adapter's items; it is not checked against the adapter's count here.
     */
    public final int selection;
    public final AdapterView.OnItemSelectedListener listener;

    public SpinnerEntry(final String label, final SpinnerAdapter adapter, final int selection,
                        final AdapterView.OnItemSelectedListener listener) {
        super(Type.SPINNER);
        this.label = label;
        this.adapter = adapter;
        this.selection = selection;
        this.listener = listener;
    }
}
