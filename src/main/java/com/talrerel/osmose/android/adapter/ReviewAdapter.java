/*
 * Lists a furniture's reviews. Each ReviewItem wraps one Comment, binds its rating, author and
 * text into the comment layout, and is identified, ordered and hashed by the comment's id.
 */
package com.talrerel.osmose.android.adapter;

import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.RatingBar;
import android.widget.TextView;

import com.talrerel.osmose.android.carrion.R;
import com.talrerel.osmose.android.util.recycler.SelectableAdapter;
import com.talrerel.osmose.android.util.recycler.holder.BaseViewHolder;
import com.talrerel.osmose.android.util.recycler.item.LayoutItem;
import com.talrerel.osmose.core.model.objects.server.Comment;

import java.util.List;

import eu.davidea.flexibleadapter.FlexibleAdapter;
import eu.davidea.viewholders.FlexibleViewHolder;

/**
 * The reviews of a furniture: rating, author and text. Without a comparator they come most recent
 * (highest id) first.
 */
public final class ReviewAdapter extends SelectableAdapter<ReviewAdapter.ReviewItem> {

    public ReviewAdapter(final Fragment fragment) {
        super(fragment);
    }

    /**
     * ReviewItem is a static nested class, so this factory can be static and needs no adapter
     * instance.
     */
    public static ReviewItem createItem(final Comment comment) {
        return new ReviewItem(comment);
    }

    /** A review. */
    public static final class ReviewItem extends LayoutItem {

        ReviewItem(final Comment comment) {
            super(comment);
        }

        public Comment getData() {
            return (Comment) item;
        }

        @Override
        protected int getLayoutResId() {
            return R.layout.item_comment;
        }

        @Override
        protected FlexibleViewHolder createViewHolder(final FlexibleAdapter adapter, final View view) {
            return new BaseViewHolder(view, adapter);
        }

        @Override
        protected void bindViewHolder(final FlexibleAdapter adapter, final FlexibleViewHolder holder,
                                      final int position, final List payloads) {
            final View view = holder.itemView;
            ((RatingBar) view.findViewById(R.id.item_comment_ratingbar)).setRating(getData().rating());
            ((TextView) view.findViewById(R.id.item_comment_author)).setText(getData().author());
            ((TextView) view.findViewById(R.id.item_comment_text)).setText(getData().text());
        }

        @Override
        public int compareTo(final LayoutItem other) {
            // The arguments are reversed so that higher ids come first. For this id 9 and other id
            // 4, Long.compare(4, 9) is negative, so 9 sorts before 4. The cast assumes the other
            // item is a ReviewItem.
            return Long.compare(((ReviewItem) other).getData().id(), getData().id());
        }

        @Override
        public boolean equals(final Object other) {
            // Only the comment id counts, so a re-fetched review with changed text is treated as
            // the same item.
            return other instanceof ReviewItem && ((ReviewItem) other).getData().id() == getData().id();
        }

        @Override
        public int hashCode() {
            return (int) getData().id();
        }
    }
}
