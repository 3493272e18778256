/*
 * Callbacks for the full-screen reviews view. Every method defaults to doing nothing, so an
 * implementer overrides only the ones it needs.
 */
package com.talrerel.osmose.android.mvp.catalog.description;

/**
 * Shows the datasheet's reviews full screen.
 */
public interface ReviewListener {
    default void refreshComments() {
    }

    default void onCommentAdded() {
    }

    default void onCommentRemoved() {
    }

    default void showReviews() {
    }

    default void hideReviews() {
    }
}
