package com.talrerel.osmose.core.data.utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** Dates as SQLite stores them. */
public final class DateUtils {

    /** SQLite's datetime text, in UTC as its datetime('now') gives it. */
    public static final String SQL_DATE_PATTERN = "yyyy-MM-dd HH:mm:ss";

    private DateUtils() {
    }

    public static String toSqlDate(Date date) {
        final SimpleDateFormat format = new SimpleDateFormat(SQL_DATE_PATTERN, Locale.US);
        format.setTimeZone(java.util.TimeZone.getTimeZone("UTC"));
        return format.format(date);
    }
}
