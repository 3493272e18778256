package com.talrerel.osmose.core.data.time;

import com.talrerel.osmose.core.data.utils.DateUtils;

import java.util.Date;

/** Timestamps written to the local database. */
public final class Timestamps {

    private Timestamps() {
    }

    /** The current time as an SQL datetime. */
    public static String now() {
        return DateUtils.toSqlDate(new Date());
    }
}
