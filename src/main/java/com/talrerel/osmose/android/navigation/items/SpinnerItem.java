/*
 * Settings row for a choice among the adapter's items. The adapter and the selection listener are
 * fixed, while the selected position is read from the supplier each time the row is drawn.
 */
package com.talrerel.osmose.android.navigation.items;

import android.widget.AdapterView;
import android.widget.SpinnerAdapter;

import com.talrerel.osmose.android.navigation.settings.SettingsEntry;
import com.talrerel.osmose.android.navigation.settings.SpinnerEntry;

import java.util.function.IntSupplier;

/** A setting chosen in a list; it shows the stored choice each time it is drawn. */
public final class SpinnerItem extends SettingItem {
    private final String label;
    private final IntSupplier selection;
    private final SpinnerAdapter adapter;
    private final AdapterView.OnItemSelectedListener listener;

    public SpinnerItem(final int id, final String label, final IntSupplier selection, final SpinnerAdapter adapter,
                       final AdapterView.OnItemSelectedListener listener) {
        super(id);
        this.label = label;
        this.selection = selection;
        this.adapter = adapter;
        this.listener = listener;
    }

    @Override
    public SettingsEntry entry() {
        // The supplier is queried here rather than in the constructor, so a choice stored
        // elsewhere shows as soon as the row is rebuilt.
        return new SpinnerEntry(label, adapter, selection.getAsInt(), listener);
    }
}
