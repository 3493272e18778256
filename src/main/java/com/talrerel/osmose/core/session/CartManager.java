package com.talrerel.osmose.core.session;

import com.talrerel.osmose.core.model.objects.runtime.views.project.ProjectRecapView;

import io.reactivex.Completable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * The cart of the session: the project configurations added to it, sent and emptied together.
 */
public final class CartManager {

    private final List<ProjectRecapView> cart = new ArrayList<>();

    public synchronized void addToCart(final Collection<ProjectRecapView> views) {
        cart.addAll(views);
    }

    /** A copy of the cart's content. */
    public synchronized List<ProjectRecapView> getCart() {
        return new ArrayList<>(cart);
    }

    /** Empties the cart when subscribed. */
    public Completable clearCart() {
        return Completable.fromAction(() -> {
            synchronized (this) {
                cart.clear();
            }
        });
    }
}
