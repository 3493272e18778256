/*
 * Parses the date text stored in the local database with the SQL pattern from DateUtils, in UTC
 * and the US locale, so the same text gives the same instant on every device.
 */
package com.talrerel.osmose.core.persistence.utils;

import com.talrerel.osmose.core.data.utils.DateUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/** Reads the dates stored in the local database. */
public final class DateFormats {

    private DateFormats() {
    }

    public static Date parse(String text) throws ParseException {
        // A missing column value becomes a ParseException at offset 0, so callers handle absent
        // and malformed dates the same way.
        if (text == null) {
            throw new ParseException("No date", 0);
        }
        // A new formatter is built on each call because SimpleDateFormat keeps mutable state and
        // is not thread-safe.
        final SimpleDateFormat format = new SimpleDateFormat(DateUtils.SQL_DATE_PATTERN, Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.parse(text);
    }
}
