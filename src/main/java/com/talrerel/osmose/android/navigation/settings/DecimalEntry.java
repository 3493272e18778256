/*
 * Settings row of type DECIMAL that carries a label, a starting BigDecimal value, the Format that
 * bounds it and the DecimalEditText listener. Format keeps min, max and the digit counts private
 * and exposes them only through static accessors that take the format as an argument, for example
 * Format.maxValue(format).
 */
package com.talrerel.osmose.android.navigation.settings;

import com.talrerel.osmose.android.util.views.DecimalEditText;

import java.math.BigDecimal;

/**
 * A label with a decimal field kept within the format's range and digits.
 */
public final class DecimalEntry extends SettingsEntry {

    public final String label;
    /**
     * Stored as given; nothing here checks that it lies between the format's min and max.
     */
    public final BigDecimal value;
    public final Format format;
    public final DecimalEditText.Listener listener;

    public DecimalEntry(final String label, final BigDecimal value, final Format format,
                        final DecimalEditText.Listener listener) {
        super(Type.DECIMAL);
        this.label = label;
        this.value = value;
        this.format = format;
        this.listener = listener;
    }

    /**
     * The range and the digits of a decimal field.
     */
    public static final class Format {

        private final BigDecimal min;
        private final BigDecimal max;
        private final int integerDigits;
        private final int fractionDigits;

        public Format(final BigDecimal min, final BigDecimal max, final int integerDigits,
                      final int fractionDigits) {
            this.min = min;
            this.max = max;
            this.integerDigits = integerDigits;
            this.fractionDigits = fractionDigits;
        }

        /**
         * Static rather than an instance getter, so a null format argument throws
         * NullPointerException on the field read.
         */
        public static BigDecimal minValue(final Format format) {
            return format.min;
        }

        public static BigDecimal maxValue(final Format format) {
            return format.max;
        }

        /**
         * Both digit counts are stored without checks, so zero or negative values pass through
         * unchanged.
         */
        public static int integerDigits(final Format format) {
            return format.integerDigits;
        }

        public static int fractionDigits(final Format format) {
            return format.fractionDigits;
        }
    }
}
