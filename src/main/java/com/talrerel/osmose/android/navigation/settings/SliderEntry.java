package com.talrerel.osmose.android.navigation.settings;

import android.widget.SeekBar;

/**
 * A label with a slider from min to max by step, showing the value with the given decimals.
 */
public final class SliderEntry extends SettingsEntry {

    public final String label;
    public final double min;
    public final double max;
    public final double step;
    public final double value;
    public final int decimals;
    public final SeekBar.OnSeekBarChangeListener listener;

    public SliderEntry(final String label, final double min, final double max, final double step,
                       final double value, final int decimals,
                       final SeekBar.OnSeekBarChangeListener listener) {
        super(Type.SLIDER);
        this.label = label;
        this.min = min;
        this.max = max;
        this.step = step;
        this.value = value;
        this.decimals = decimals;
        this.listener = listener;
    }
}
