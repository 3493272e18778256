/*
 * Settings row for a bounded decimal value. Each entry call reads the current stored value and
 * builds a slider that moves in steps of 0.01 between min and max. Moves made by the user are
 * passed back to the ValueListener as floats.
 */
package com.talrerel.osmose.android.navigation.items;

import android.widget.SeekBar;

import com.talrerel.osmose.android.navigation.settings.SettingsEntry;
import com.talrerel.osmose.android.navigation.settings.SliderEntry;

import java.util.function.DoubleSupplier;

/** A value slid between its bounds by hundredths; it shows the stored value each time it is drawn. */
public final class SliderItem extends SettingItem {

    /** Told of each value the user slides to. */
    public interface ValueListener {
        void onValueChanged(float value);
    }

    /**
     * Value of one slider step, since progress counts steps from min.
     */
    private static final double STEP = 0.01;
    private final String label;
    private final double min;
    private final double max;
    private final DoubleSupplier value;
    private final ValueListener listener;

    public SliderItem(final int id, final String label, final double min, final double max, final DoubleSupplier value,
                      final ValueListener listener) {
        super(id);
        this.label = label;
        this.min = min;
        this.max = max;
        this.value = value;
        this.listener = listener;
    }

    @Override
    public SettingsEntry entry() {
        return new SliderEntry(label, min, max, STEP, value.getAsDouble(), 2, new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
                // Only moves made by the user are reported, so a progress change set by code while
                // the stored value is drawn triggers no write back.
                if (fromUser) {
                    // Progress is turned back into a value: with min 0.5, progress 25 gives 0.5 +
                    // 25 × 0.01 = 0.75, which is then narrowed to a float.
                    listener.onValueChanged((float) (min + progress * STEP));
                }
            }

            @Override
            public void onStartTrackingTouch(final SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(final SeekBar seekBar) {
            }
        });
    }
}
