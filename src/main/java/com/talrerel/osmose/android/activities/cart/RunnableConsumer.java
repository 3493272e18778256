/*
 * Stateless RxJava consumer that runs each Runnable it receives on the calling thread; instance()
 * always returns the same shared object.
 */
package com.talrerel.osmose.android.activities.cart;

import io.reactivex.functions.Consumer;

final class RunnableConsumer implements Consumer<Runnable> {
    private static final RunnableConsumer INSTANCE = new RunnableConsumer();

    private RunnableConsumer() {
    }

    public static Consumer<Runnable> instance() {
        return INSTANCE;
    }

    @Override
    public final void accept(Runnable v) {
        v.run();
    }
}
