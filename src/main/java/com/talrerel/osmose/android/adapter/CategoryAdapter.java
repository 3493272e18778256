/*
 * Binds categories into a grid through the SelectableAdapter base, using Entry both for a category
 * cell and for a spacer row. The listeners set serves two paths: attaching to a RecyclerView sets
 * ready and asks every listener to load categories, and tapping a cell tells every listener which
 * category was selected. Size and photoStyle are fixed at construction and read each time a photo
 * is bound. ready is true only between attach and detach.
 */
package com.talrerel.osmose.android.adapter;

import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.talrerel.osmose.android.callbacks.CategoryListener;
import com.talrerel.osmose.android.carrion.R;
import com.talrerel.osmose.android.util.ImageUtils;
import com.talrerel.osmose.android.util.recycler.SelectableAdapter;
import com.talrerel.osmose.android.util.recycler.holder.BaseViewHolder;
import com.talrerel.osmose.android.util.recycler.item.LayoutItem;
import com.talrerel.osmose.android.util.views.TalrerelImageView;
import com.talrerel.osmose.core.files.FileCache;
import com.talrerel.osmose.core.model.objects.server.Category;
import com.talrerel.osmose.core.util.PhotoStyle;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import eu.davidea.flexibleadapter.FlexibleAdapter;
import eu.davidea.viewholders.FlexibleViewHolder;

/**
 * Grid of categories: each category's photo (in the list's photo style, at the list's size) and
 * name; a tap selects the category. Hidden entries keep space (their id, in pixels) below the grid.
 * Once the grid shows it, the listeners are asked to load the categories.
 */
public final class CategoryAdapter extends SelectableAdapter<CategoryAdapter.Entry> {

    /** Size of the photos: TINY on a springboard, SMALL beside the 3D view, CLASSIC elsewhere. */
    public enum Size {
        /**
         * Heights are in dp; binding turns them into pixels with the screen density, so SMALL at
         * density 2.0 gives 144 px.
         */
        TINY(48),
        SMALL(72),
        CLASSIC(120);

        final int photoHeightDp;

        Size(final int photoHeightDp) {
            this.photoHeightDp = photoHeightDp;
        }
    }

    /** The parent category whose children are listed together. */
    public static final class Section {
        public final Category parent;

        Section(final Category parent) {
            this.parent = parent;
        }
    }

    /**
     * Insertion-ordered and free of duplicates, so each listener is called once per event, in the
     * order it was added.
     */
    public final Set<CategoryListener> listeners = new LinkedHashSet<>();
    private final Size size;
    private final PhotoStyle photoStyle;
    /**
     * True only between attaching to a RecyclerView and detaching from it.
     */
    private boolean ready;

    public CategoryAdapter(final Fragment fragment, final Size size, final PhotoStyle photoStyle) {
        super(fragment);
        this.size = size;
        this.photoStyle = photoStyle;
    }

    public static Section sectionFor(final Category parent) {
        return new Section(parent);
    }

    public Entry createEntry(final Category category, final Section section) {
        return new Entry(category, section);
    }

    /** The grid shows the adapter: categories can be loaded into it. */
    public boolean isReady() {
        return ready;
    }

    @Override
    public void onAttachedToRecyclerView(final RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        // Set before the listeners run, so a listener that checks isReady while loading sees true.
        ready = true;
        for (final CategoryListener listener : listeners) {
            listener.loadCategories();
        }
    }

    @Override
    public void onDetachedFromRecyclerView(final RecyclerView recyclerView) {
        // Cleared before the base detaches, so isReady already reads false from then on.
        ready = false;
        super.onDetachedFromRecyclerView(recyclerView);
    }

    /** A category (with the section it is listed under, if any), or space below the grid. */
    public final class Entry extends LayoutItem {
        public final Section section;

        Entry(final Category category, final Section section) {
            super(category);
            this.section = section;
        }

        /**
         * Spacer constructor: the last spacer gets one more than the asked height, so 40 becomes
         * 41.
         */
        public Entry(final boolean last, final int height, final Section section) {
            super(true, last ? height + 1 : height);
            this.section = section;
        }

        @Override
        protected int getLayoutResId() {
            // An entry with no category is a spacer.
            return item == null ? R.layout.item_spacer : R.layout.item_category;
        }

        @Override
        protected FlexibleViewHolder createViewHolder(final FlexibleAdapter adapter, final View view) {
            return new BaseViewHolder(view, adapter);
        }

        @Override
        protected void bindViewHolder(final FlexibleAdapter adapter, final FlexibleViewHolder holder,
                                      final int position, final List payloads) {
            final View view = holder.itemView;
            if (item == null) {
                // A spacer only sets its row height from id and skips the category binding.
                view.getLayoutParams().height = id;
                return;
            }
            final Category category = (Category) item;
            final TalrerelImageView photo = (TalrerelImageView) view.findViewById(R.id.item_category_photo);
            // The dp height is scaled by the density and truncated, so TINY at density 1.33 gives
            // 63.84, which becomes 63 px.
            photo.getLayoutParams().height =
                    (int) (size.photoHeightDp * view.getResources().getDisplayMetrics().density);
            // The photo needs to exist and to have a URL; otherwise the image is cleared so a
            // reused cell does not keep the previous category's photo.
            if (category.photo().isPresent() && category.photo().get().url() != null) {
                photo.set(Glide.with(view.getContext()).load(FileCache.resolvePathOrUrl(category.photo().get().url()))
                        .apply(ImageUtils.toGlideScale(photoStyle)));
            } else {
                Glide.with(view.getContext()).clear(photo);
            }
            ((TextView) view.findViewById(R.id.item_category_name)).setText(category.name());
            // Each tap tells every listener this cell's category.
            view.setOnClickListener(clicked -> {
                for (final CategoryListener listener : listeners) {
                    listener.onCategorySelected(category);
                }
            });
        }

        @Override
        public ItemType getItemType() {
            // Spacers report HEADER, categories report OTHER.
            return item == null ? ItemType.HEADER : ItemType.OTHER;
        }
    }
}
