/*
 * Bridges a Listenable into an RxJava Flowable. An observer is registered on the listenable as
 * soon as fromListener runs, and it forwards every change into a PublishSubject. The resulting
 * stream is buffered, removes that observer when its subscriber cancels, and delivers on the
 * computation scheduler.
 */
package com.talrerel.osmose.core.configurator2;

import com.talrerel.common.events.Listenable;
import com.talrerel.common.events.Observer;
import com.talrerel.common.events.Registration;

import io.reactivex.BackpressureStrategy;
import io.reactivex.Flowable;
import io.reactivex.functions.Action;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.LongConsumer;
import io.reactivex.internal.functions.Functions;
import io.reactivex.internal.functions.ObjectHelper;
import io.reactivex.internal.operators.flowable.FlowableDoOnLifecycle;
import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.PublishSubject;

public final class ObservableAdapter {
    public static <T> Flowable<T> fromListener(final Listenable<T> listener) {
        // A PublishSubject does not replay, so changes reported before anyone subscribes are
        // dropped.
        final PublishSubject<T> subject = PublishSubject.create();
        final Registration registration = listener.addObserver(
                new Observer<T>() {
                    @Override
                    public final void onChanged(final T value) {
                        subject.onNext(value);
                    }
                }
        );
        // BUFFER queues values without bound when the subscriber falls behind, instead of dropping
        // them or failing.
        final Flowable flowable = subject.toFlowable(BackpressureStrategy.BUFFER);
        // Removes the observer once the subscriber cancels
        final Action onCancel = registration::remove;
        // Only the cancel hook does work; the subscribe and request hooks are no-ops.
        final Consumer onSubscribe = Functions.emptyConsumer();
        final LongConsumer onRequest = Functions.EMPTY_LONG_CONSUMER;
        ObjectHelper.requireNonNull(onSubscribe, "onSubscribe is null");
        ObjectHelper.requireNonNull(onRequest, "onRequest is null");
        ObjectHelper.requireNonNull(onCancel, "onCancel is null");
        // observeOn sits after the lifecycle hook, so downstream code runs on computation threads,
        // not on the thread that called onChanged.
        return RxJavaPlugins.onAssembly(new FlowableDoOnLifecycle(flowable, onSubscribe, onRequest, onCancel))
                .observeOn(Schedulers.computation());
    }
}
