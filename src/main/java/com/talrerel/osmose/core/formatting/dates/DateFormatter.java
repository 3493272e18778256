package com.talrerel.osmose.core.formatting.dates;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Writes dates as text and reads them back, to the second: saved settings and the date shown on
 * screenshots.
 */
public final class DateFormatter {

    private static final String PATTERN = "yyyy-MM-dd HH:mm:ss";

    private DateFormatter() {
    }

    public static String format(final Date date) {
        return new SimpleDateFormat(PATTERN, Locale.ROOT).format(date);
    }

    public static Date parse(final String text) throws ParseException {
        return new SimpleDateFormat(PATTERN, Locale.ROOT).parse(text);
    }
}
