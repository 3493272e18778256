package com.talrerel.osmose.android.navigation.items;

import com.talrerel.osmose.android.navigation.settings.DecimalEntry;
import com.talrerel.osmose.android.navigation.settings.SettingsEntry;

import java.math.BigDecimal;
import java.util.function.DoubleConsumer;
import java.util.function.DoubleSupplier;

/** A number typed in, within its range; it shows the stored value each time it is drawn. */
public final class NumberItem extends SettingItem {

    /** The digits and bounds of the number: fraction digits, integer digits, maximum, minimum. */
    public static final class Range {
        final DecimalEntry.Format format;

        public Range(final int fractionDigits, final int integerDigits, final BigDecimal max, final BigDecimal min) {
            format = new DecimalEntry.Format(min, max, integerDigits, fractionDigits);
        }
    }

    private final String label;
    private final DoubleSupplier value;
    private final DoubleConsumer listener;
    private final Range range;

    public NumberItem(final int id, final String label, final DoubleSupplier value, final DoubleConsumer listener,
                      final Range range) {
        super(id);
        this.label = label;
        this.value = value;
        this.listener = listener;
        this.range = range;
    }

    @Override
    public SettingsEntry entry() {
        return new DecimalEntry(label, BigDecimal.valueOf(value.getAsDouble()), range.format,
                typed -> listener.accept(typed.doubleValue()));
    }
}
