/*
 * Keeps RxJava disposables per tag, so that a new subscription under a tag cancels the ones before
 * it. disposeFor and disposeAll dispose the still-active entries and then forget them. Tags are
 * matched by equals and hashCode in a plain HashMap with no locking.
 */
package com.talrerel.osmose.core.configurator2;

import com.google.common.collect.Lists;

import io.reactivex.disposables.Disposable;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Subscription registry.
 *
 * <p>Holds disposables grouped by tag.
 */
public final class SubscriptionRegistry {
    private final Map<Object, List<Disposable>> disposables = new HashMap<>();

    /**
     * Track this {@link Disposable}, disposing the ones already tracked under the same tag.
     */
    public final void track(final Object tag, final Disposable disposable) {
        final List<Disposable> disposables;
        // After track, the tag's list holds only the new disposable: for tag "load" holding A,
        // tracking B disposes A if it is still active and leaves [B].
        final List<Disposable> preexistingDisposables = this.disposables.get(tag);
        if (preexistingDisposables != null) {
            for (final Disposable activeDisposable : preexistingDisposables) {
                if (!activeDisposable.isDisposed()) {
                    activeDisposable.dispose();
                }
            }
            preexistingDisposables.clear();
            preexistingDisposables.add(disposable);
            disposables = preexistingDisposables;
        } else {
            disposables = Lists.newArrayList(disposable);
        }
        this.disposables.put(tag, disposables);
    }

    public final void disposeFor(final Object tag) {
        // An unknown tag does nothing.
        if (disposables.containsKey(tag)) {
            for (final Disposable disposable : disposables.get(tag)) {
                if (!disposable.isDisposed()) {
                    disposable.dispose();
                }
            }
            disposables.remove(tag);
        }
    }

    public final void disposeAll() {
        for (final List<Disposable> disposables : disposables.values()) {
            for (final Disposable disposable : disposables) {
                if (!disposable.isDisposed()) {
                    disposable.dispose();
                }
            }
        }
        // The map is cleared after disposing, so later track calls start from empty lists.
        disposables.clear();
    }
}
