package com.talrerel.osmose.core.model.objects.server;

/**
 * A server time, in milliseconds.
 */
public class Date {

    public final long date;

    public Date() {
        this(System.currentTimeMillis());
    }

    public Date(final long date) {
        this.date = date;
    }
}
