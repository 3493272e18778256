/*
 * Decides, for each error in a stream of errors, whether to fail, stay silent or try again after a
 * delay. classify unwraps generic wrappers and sorts the cause. apply turns each verdict into an
 * error, an empty stream or a one-shot timer signal. The retry count lives in the instance and is
 * never reset, so it totals every retryable error that one instance sees.
 */
package com.talrerel.osmose.core.configurator2;

import com.talrerel.osmose.core.analytics.ApplicationController;
import com.talrerel.osmose.core.model.exceptions.BadVersionException;
import com.talrerel.osmose.core.util.Pair;

import io.reactivex.Flowable;
import io.reactivex.functions.Function;

import java.io.InterruptedIOException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;

public final class RetryTransformer implements Function {
    private final String tag;
    /**
     * With a limit of 3 and the count checked after it is incremented, two retries happen: counts
     * 1 and 2 retry, and count 3 fails.
     */
    private final int maxRetries = 3;
    private final int retryDelayMs = 3000;
    private int retryCount;

    public RetryTransformer(String tag) {
        this.tag = tag;
        retryCount = 0;
    }

    /**
     * Only the exact classes RuntimeException and ExecutionException are unwrapped, and only while
     * a cause exists. For example, an ExecutionException wrapping a RuntimeException wrapping a
     * BadVersionException yields ERROR with the BadVersionException.
     */
    public static Pair<RetryAction, Throwable> classify(Throwable source) {
        Class throwableClass = source.getClass();
        while (
                throwableClass.equals(RuntimeException.class)
                        || throwableClass.equals(ExecutionException.class)
        ) {
            if (source.getCause() != null) {
                source = source.getCause();
                throwableClass = source.getClass();
            } else {
                break;
            }
        }

        // Matches use exact class equality, so a subclass such as SocketTimeoutException, which
        // extends InterruptedIOException, is not silenced and goes to the settings' classifier.
        if (throwableClass.equals(BadVersionException.class)) {
            return new Pair<>(RetryAction.ERROR, source);
        } else if (
                throwableClass.equals(InterruptedIOException.class)
                        || throwableClass.equals(InterruptedException.class)
                        || throwableClass.equals(RejectedExecutionException.class)
        ) {
            System.err.println("Silenced error will print stacktrace");
            source.printStackTrace();
            return new Pair<>(RetryAction.SILENCE, source);
        } else {
            // Every other class is classified by the application settings, which build the
            // returned pair themselves.
            return ApplicationController.getSettings().classifyError(throwableClass, source);
        }
    }

    @Override
    public final Object apply(final Object o) {
        return ((Flowable) o)
                .flatMap(throwable -> {
                    final Pair<RetryAction, Throwable> decision = classify((Throwable) throwable);
                    switch (decision.first) {
                        case ERROR:
                            return Flowable.error(decision.second);
                        case SILENCE:
                            // An empty inner stream adds no signal, so this error neither fails
                            // the stream nor triggers a retry.
                            return Flowable.empty();
                        default:
                            retryCount++;
                            if (retryCount < maxRetries) {
                                System.out.println(
                                        "RetryObservable : Retry "
                                                + retryCount
                                                + " in "
                                                + retryDelayMs
                                                + "ms ("
                                                + tag
                                                + ")"
                                );
                                System.err.println(
                                        "RetryObservable : Will print stacktrace of retry cause :");
                                decision.second.printStackTrace();
                                // The timer emits a single item after 3000 ms, and that item is
                                // the signal to try again.
                                return Flowable.timer(retryDelayMs, TimeUnit.MILLISECONDS);
                            }
                            return Flowable.error(decision.second);
                    }
                });
    }

    public enum RetryAction {
        ERROR,
        RETRY,
        SILENCE,
    }
}
