/*
 * Single shared Rx error consumer: it casts each received object to Throwable and passes it to
 * CartFragment.reportError, which wraps it in an ErrorReport.
 */
package com.talrerel.osmose.android.activities.cart;

import io.reactivex.functions.Consumer;

/**
 * Rx error consumer that reports the received error.
 */
final class ErrorLogConsumer implements Consumer<Object> {

    private static final ErrorLogConsumer INSTANCE = new ErrorLogConsumer();

    private ErrorLogConsumer() {}

    public static Consumer<Object> instance() {
        return INSTANCE;
    }

    @Override public final void accept(final Object error) {
        CartFragment.reportError((Throwable) error);
    }
}
