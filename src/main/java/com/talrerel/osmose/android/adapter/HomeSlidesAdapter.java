/*
 * Shows home slides in a grid. Each SlideItem wraps one slide and binds its photo through Glide
 * and its name. It also marks the row activated when the adapter has the position selected. On tap
 * it tells every registered HomeSlideListener, in the set's order. An item without a slide is a
 * spacer whose row height comes from its id. Slides are matched by class and id, and spacers by
 * id.
 */
package com.talrerel.osmose.android.adapter;

import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.talrerel.osmose.android.callbacks.HomeSlideListener;
import com.talrerel.osmose.android.carrion.R;
import com.talrerel.osmose.android.util.ImageUtils;
import com.talrerel.osmose.android.util.recycler.SelectableAdapter;
import com.talrerel.osmose.android.util.recycler.holder.BaseViewHolder;
import com.talrerel.osmose.android.util.recycler.item.LayoutItem;
import com.talrerel.osmose.android.util.views.TalrerelImageView;
import com.talrerel.osmose.core.files.FileCache;
import com.talrerel.osmose.core.model.objects.server.HomePage;
import com.talrerel.osmose.core.model.objects.server.HomeSlide;
import com.talrerel.osmose.core.util.PhotoStyle;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import eu.davidea.flexibleadapter.FlexibleAdapter;
import eu.davidea.viewholders.FlexibleViewHolder;

/**
 * Grid of the home slides: each slide's photo and name; a tap selects the slide. A hidden item
 * keeps space (its id, in pixels) below the grid.
 */
public final class HomeSlidesAdapter extends SelectableAdapter<HomeSlidesAdapter.SlideItem> {

    /**
     * A LinkedHashSet, so a listener added twice is told once, and listeners are told in the order
     * they were added.
     */
    public final Set<HomeSlideListener> listeners = new LinkedHashSet<>();

    public HomeSlidesAdapter(final Fragment fragment) {
        super(fragment);
    }

    public SlideItem toItem(final HomeSlide slide) {
        return new SlideItem(slide);
    }

    public void setItems(final List<SlideItem> items) {
        updateItems(items);
    }

    /** A slide, or the space below the grid. */
    public final class SlideItem extends LayoutItem {

        SlideItem(final HomeSlide slide) {
            super(slide);
        }

        /**
         * Spacer constructor: the overrides treat an item without a slide as this spacer. The
         * third argument is not read.
         */
        public SlideItem(final boolean hidden, final int height, final Object unused) {
            super(hidden, height);
        }

        @Override
        protected int getLayoutResId() {
            return item == null ? R.layout.item_spacer : R.layout.item_home_slide;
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
                view.getLayoutParams().height = id;
                return;
            }
            final HomeSlide slide = (HomeSlide) item;
            final TalrerelImageView photo = (TalrerelImageView) view.findViewById(R.id.item_home_slide_photo);
            // The photo loads only when the slide has one with a non-null URL. The URL goes
            // through FileCache.resolvePathOrUrl and is center-cropped.
            if (slide.photo().isPresent() && slide.photo().get().url() != null) {
                photo.set(Glide.with(view.getContext()).load(FileCache.resolvePathOrUrl(slide.photo().get().url()))
                        .apply(ImageUtils.toGlideScale(PhotoStyle.CENTER_CROP)));
            } else {
                // A null load is still set in the other case, so a recycled row does not keep the
                // previous slide's photo.
                photo.set(Glide.with(view.getContext()).load((String) null));
            }
            ((TextView) view.findViewById(R.id.item_home_slide_name))
                    .setText(slide instanceof HomePage ? ((HomePage) slide).name() : "");
            // Re-set on every bind because rows are recycled and may carry another position's
            // activated state.
            view.setActivated(isSelected(position));
            // A new click listener is set on each bind, capturing this slide. It walks the live
            // set when tapped, so listeners added after binding are also told.
            view.setOnClickListener(clicked -> {
                for (final HomeSlideListener listener : listeners) {
                    listener.onHomeSlideSelected(slide);
                }
            });
        }

        @Override
        public ItemType getItemType() {
            return item == null ? ItemType.HEADER : ItemType.OTHER;
        }

        @Override
        public boolean equals(final Object other) {
            if (!(other instanceof SlideItem)) {
                return false;
            }
            final Object otherItem = ((SlideItem) other).item;
            // Slides are equal only when they share both class and id, so a HomePage and a Trend
            // with the same id differ. Spacers compare their ids.
            return item == null ? otherItem == null && id == ((SlideItem) other).id
                    : otherItem != null && item.getClass() == otherItem.getClass()
                    && ((HomeSlide) item).id() == ((HomeSlide) otherItem).id();
        }

        @Override
        public int hashCode() {
            // The long slide id is cast down to int, so equal items still hash alike, as equals
            // requires.
            return item == null ? id : (int) ((HomeSlide) item).id();
        }
    }
}
