/*
 * Orders review items by the rating of the comment each one wraps, through one shared instance
 * that serves as the rating sort of the reviews list.
 */
package com.talrerel.osmose.android.activities.furnituredescription;

import com.talrerel.osmose.android.adapter.ReviewAdapter;
import com.talrerel.osmose.core.model.objects.server.Comment;
import com.talrerel.osmose.core.util.Comparisons;

import java.util.Comparator;

/**
 * Compare les commentaires en fonction de leur note
 */
final class CommentRatingComparator implements Comparator {

    private static final CommentRatingComparator INSTANCE = new CommentRatingComparator();

    private CommentRatingComparator() {
    }

    public static Comparator getInstance() {
        return INSTANCE;
    }

    @Override
    public final int compare(final Object o, final Object o2) {
        // Both items must be review items holding a Comment, or the casts throw
        // ClassCastException. The ratings are boxed so the comparison goes through
        // Comparisons.compareNullable, which decides the direction of the order.
        final ReviewAdapter.ReviewItem a = (ReviewAdapter.ReviewItem) o;
        final ReviewAdapter.ReviewItem b = (ReviewAdapter.ReviewItem) o2;
        final Comment aC = (Comment) a.getData();
        final Comment bC = (Comment) b.getData();

        return Comparisons.compareNullable(Long.valueOf(aC.rating()), Long.valueOf(bC.rating()));
    }
}
