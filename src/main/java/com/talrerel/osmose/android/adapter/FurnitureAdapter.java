/*
 * Shows a category's children in a selectable grid built on SelectableAdapter, with one Item class
 * serving furniture, room photos (ServerCapture), header text and spacer rows. The Listener is set
 * after construction and receives every tap; attaching to a RecyclerView asks it to refresh
 * everything, if one is set. Rows are redrawn either all at once (refreshBookmarks) or by position
 * (refreshItems), and both record how many rows they redrew for lastChangeCount. Since holders are
 * reused, furniture and room photo rows each reset the visibility and listeners that the other
 * kind changes.
 */
package com.talrerel.osmose.android.adapter;

import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.talrerel.osmose.android.activities.screenshotator.BaseCatalogFragment;
import com.talrerel.osmose.android.carrion.R;
import com.talrerel.osmose.android.util.Bookmarks;
import com.talrerel.osmose.android.util.ImageUtils;
import com.talrerel.osmose.android.util.recycler.SelectableAdapter;
import com.talrerel.osmose.android.util.recycler.holder.BaseViewHolder;
import com.talrerel.osmose.android.util.recycler.item.LayoutItem;
import com.talrerel.osmose.android.util.views.TalrerelImageView;
import com.talrerel.osmose.core.analytics.ApplicationConfig;
import com.talrerel.osmose.core.model.application.Model;
import com.talrerel.osmose.core.model.objects.server.Catalog;
import com.talrerel.osmose.core.model.objects.server.CategoryChild;
import com.talrerel.osmose.core.model.objects.server.Furniture;
import com.talrerel.osmose.core.model.objects.server.ServerCapture;
import com.talrerel.osmose.core.util.PhotoStyle;

import java.util.List;

import eu.davidea.flexibleadapter.FlexibleAdapter;
import eu.davidea.viewholders.FlexibleViewHolder;

/**
 * Grid of a category's children: each furniture's photo (in the catalog's photo style), name and
 * bookmark mark, with its add and details buttons, then each room photo's photo and name. Beside the 3D view the add button is hidden. A
 * header row shows a text; hidden rows keep space (their id, in pixels). Once the grid shows it, the
 * listener is asked to load the children.
 */
public final class FurnitureAdapter extends SelectableAdapter<FurnitureAdapter.Item> {

    /** What the user does with the grid's items. */
    public interface Listener {
        /** @return True when the click was taken by the selection. */
        boolean onFurnitureClicked(Item element, Furniture furniture);

        void onItemLongClicked(Item element);

        void onAddClicked(Item element, Furniture furniture);

        void onDetailsClicked(Item element, Furniture furniture);

        void onDetailsPanelClicked(Item element, Furniture furniture);

        void onShareClicked(Item element, Furniture furniture);

        void onCaptureClicked(Item element, ServerCapture capture);

        /** Loads the items; the panel types say what changed (none: everything). */
        void refresh(ApplicationConfig.PanelType... panels);
    }

    /** One item a row: the grid shows a list. */
    public final boolean listMode;
    private final PhotoStyle photoStyle;
    private final boolean inVisualization;
    private Listener listener;
    /**
     * Set by the two redraw methods and read back through lastChangeCount.
     */
    private int lastChangeCount;

    public FurnitureAdapter(final Fragment fragment, final BaseCatalogFragment.Host host, final Catalog catalog,
                            final PhotoStyle photoStyle, final boolean inVisualization) {
        super(fragment);
        this.photoStyle = photoStyle;
        this.inVisualization = inVisualization;
        // listMode is true exactly when the adapter sits beside the 3D view.
        this.listMode = inVisualization;
    }

    public void setListener(final Listener listener) {
        this.listener = listener;
    }

    public Item createItem(final CategoryChild child) {
        return new Item(child);
    }

    public Item createHeaderItem(final CharSequence text) {
        return new Item(text);
    }

    /**
     * Hands the list to the base adapter's updateItems.
     */
    public void setItems(final List<Item> items) {
        updateItems(items);
    }

    /** Nothing is loaded yet. */
    public boolean needsRefresh() {
        return items.isEmpty();
    }

    public Item findItem(final Furniture furniture) {
        // Linear scan in grid order; the first item whose child equals the furniture is returned,
        // and null means none. Header and spacer items have no child, so they never match.
        for (final Item item : items) {
            if (furniture.equals(item.child)) {
                return item;
            }
        }
        return null;
    }

    /** Redraws the bookmark marks. */
    public void refreshBookmarks() {
        // Counts every item as redrawn, since the whole grid is redrawn.
        lastChangeCount = getItemCount();
        notifyDataSetChanged();
    }

    /** Redraws the items at the positions. */
    public void refreshItems(final List<Integer> positions) {
        // The count is the number of positions given, so positions 2, 5 and 9 give 3.
        lastChangeCount = positions.size();
        for (final int position : positions) {
            notifyItemChanged(position);
        }
    }

    /** How many items the last refresh redrew. */
    public int lastChangeCount() {
        return lastChangeCount;
    }

    @Override
    public void onAttachedToRecyclerView(final RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        // With no listener set yet, nothing loads here; calling refresh with no panel types asks
        // for everything.
        if (listener != null) {
            listener.refresh();
        }
    }

    /** A child of the category, a header text, or space below the grid. */
    public final class Item extends LayoutItem {
        public final CategoryChild child;

        Item(final CategoryChild child) {
            super(child);
            this.child = child;
        }

        Item(final CharSequence header) {
            super(header);
            this.child = null;
        }

        public Item(final boolean last, final int height, final Object unused) {
            // Spacer constructor: the last spacer gets one more than the asked height, so 40
            // becomes 41.
            super(true, last ? height + 1 : height);
            this.child = null;
        }

        @Override
        protected int getLayoutResId() {
            // A child picks the furniture cell; otherwise header text picks the header layout, and
            // with neither it is a spacer.
            return child != null ? R.layout.item_furniture : item != null ? R.layout.item_category_header : R.layout.item_spacer;
        }

        @Override
        protected FlexibleViewHolder createViewHolder(final FlexibleAdapter adapter, final View view) {
            return new BaseViewHolder(view, adapter);
        }

        @Override
        protected void bindViewHolder(final FlexibleAdapter adapter, final FlexibleViewHolder holder,
                                      final int position, final List payloads) {
            final View view = holder.itemView;
            if (child == null) {
                // A header row is a TextView that gets the text; a spacer only sets its height
                // from id.
                if (item != null) {
                    ((TextView) view).setText((CharSequence) item);
                } else {
                    view.getLayoutParams().height = id;
                }
                return;
            }
            final TalrerelImageView photo = (TalrerelImageView) view.findViewById(R.id.item_furniture_photo);
            // Room photos are handled first because the rest of the method casts the child to
            // Furniture.
            if (child instanceof ServerCapture) {
                // A room photo: its photo and name; a tap opens it.
                final ServerCapture capture = (ServerCapture) child;
                if (capture.photo().isPresent()) {
                    // The photo's URL goes through the model's file lookup before Glide loads it;
                    // with no photo the view is cleared.
                    photo.set(Glide.with(view.getContext()).load(Model.files().filePathOrUrl(capture.photo().get().url()))
                            .apply(ImageUtils.toGlideScale(photoStyle)));
                } else {
                    Glide.with(view.getContext()).clear(photo);
                }
                ((TextView) view.findViewById(R.id.item_furniture_name)).setText(capture.name());
                // Hides the bookmark, add and details views and clears any long click that a
                // reused furniture row may have set.
                view.findViewById(R.id.item_furniture_bookmarked).setVisibility(View.GONE);
                view.findViewById(R.id.item_furniture_add).setVisibility(View.GONE);
                view.findViewById(R.id.item_furniture_details).setVisibility(View.GONE);
                view.setOnClickListener(clicked -> listener.onCaptureClicked(this, capture));
                view.setOnLongClickListener(null);
                return;
            }
            final Furniture furniture = (Furniture) child;
            if (furniture.mainPhoto().isPresent()) {
                photo.set(Glide.with(view.getContext()).load(furniture.mainPhoto().get())
                        .apply(ImageUtils.toGlideScale(photoStyle)));
            } else {
                Glide.with(view.getContext()).clear(photo);
            }
            ((TextView) view.findViewById(R.id.item_furniture_name)).setText(furniture.name());
            view.findViewById(R.id.item_furniture_bookmarked)
                    .setVisibility(Bookmarks.isBookmarked(furniture) ? View.VISIBLE : View.GONE);
            // Marks the cell as activated when the base adapter has this position selected.
            view.setActivated(isSelected(position));
            view.setOnClickListener(clicked -> listener.onFurnitureClicked(this, furniture));
            view.setOnLongClickListener(clicked -> {
                listener.onItemLongClicked(this);
                return true;
            });
            final View add = view.findViewById(R.id.item_furniture_add);
            // The add button is hidden beside the 3D view and shown everywhere else.
            add.setVisibility(inVisualization ? View.GONE : View.VISIBLE);
            add.setOnClickListener(clicked -> listener.onAddClicked(this, furniture));
            final View details = view.findViewById(R.id.item_furniture_details);
            // Made visible on every bind because a reused room photo row may have hidden it.
            details.setVisibility(View.VISIBLE);
            details.setOnClickListener(clicked -> listener.onDetailsClicked(this, furniture));
        }

        @Override
        public ItemType getItemType() {
            // Header and spacer rows report HEADER; furniture and room photos report OTHER.
            return child == null ? ItemType.HEADER : ItemType.OTHER;
        }

        @Override
        public boolean equals(final Object other) {
            // Items with a child are equal when their children are equal; items without one need
            // the same id and the very same item object, compared by reference.
            return other instanceof Item && (child != null ? child.equals(((Item) other).child)
                    : ((Item) other).child == null && id == ((Item) other).id && item == ((Item) other).item);
        }

        @Override
        public int hashCode() {
            // Consistent with equals: equal children give equal hashes, and equal childless items
            // share their id.
            return child != null ? child.hashCode() : id;
        }
    }
}
