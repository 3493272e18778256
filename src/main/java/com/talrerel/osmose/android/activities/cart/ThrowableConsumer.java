/*
 * Single shared RxJava consumer that casts each received object to Throwable and passes it to
 * ErrorHandlingController.handleError. A non-Throwable argument raises ClassCastException.
 */
package com.talrerel.osmose.android.activities.cart;

import io.reactivex.functions.Consumer;

final class ThrowableConsumer implements Consumer {
    private static final ThrowableConsumer INSTANCE = new ThrowableConsumer();

    private ThrowableConsumer() {
    }

    public static Consumer getInstance() {
        return INSTANCE;
    }

    @Override
    public final void accept(Object obj) {
        ErrorHandlingController.handleError((Throwable) obj);
    }
}
