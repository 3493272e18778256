package com.talrerel.osmose.android.activities.cart;

/**
 * Rx error consumer that reports the received error.
 */
final class ErrorLogConsumer implements io.b.d.f {

    /**
     * The class holds no state, so one shared instance serves every subscription.
     */
    private static final ErrorLogConsumer INSTANCE = new ErrorLogConsumer();

    private ErrorLogConsumer() {}

    public static io.b.d.f instance() {
        return INSTANCE;
    }

    @Override public final void accept(final Object error) {
        CartFragment.reportError((Throwable) error);
    }
}
