package com.talrerel.osmose.core.util;

import com.google.common.base.Optional;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * Utility methods to deal with string formatting.
 *
 */
public final class Formats {

    /**
     * Formats a {@link BigDecimal} representation.
     *
     * @param valueToBeFormatted the value to format.
     * @param unit               The {@link Optional} unit to append to the String
     *                           representation.
     * @param decimalNumber      The maximum number of digits beyond the decimal
     *                           point.
     * @return The formatted value.
     */
    public static String formatDecimal(final BigDecimal valueToBeFormatted,
                                       final Optional<String> unit, final int decimalNumber) {
        // HALF_UP rounding, then trailing zeros are stripped: 2.50 with 2 digits gives "2.5".
        // toPlainString keeps 100 as "100" rather than "1E+2".
        final StringBuilder formattedValue = new StringBuilder(
                valueToBeFormatted.setScale(decimalNumber, RoundingMode.HALF_UP)
                        .stripTrailingZeros().toPlainString());
        if (unit.isPresent()) {
            formattedValue.append(" ").append(unit.get());
        }
        return formattedValue.toString();
    }

    public static String sanitizeFileName(final String fileName) {
        // Any character that is not an ASCII letter, a digit, a space, '_', '-' or '.' becomes
        // '_', so "a/b:c.txt" gives "a_b_c.txt".
        return fileName.replaceAll("[^a-zA-Z0-9 _\\-\\.]", "_");
    }
}
