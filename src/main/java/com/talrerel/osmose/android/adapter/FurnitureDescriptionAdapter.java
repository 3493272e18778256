/*
 * Builds the rows of a furniture datasheet list. Each Section becomes an Item that picks a layout
 * and a matching view holder from its tab. Binding passes the holder and section to the Listener,
 * which fills the views. Spacer Items have no section and only set their row height. Items compare
 * by rank: a tab's index for tabs, and the int extremes for spacers, so the top spacer sorts
 * before every tab and the bottom one after.
 */
package com.talrerel.osmose.android.adapter;

import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.common.base.Optional;
import com.talrerel.osmose.android.carrion.R;
import com.talrerel.osmose.android.util.recycler.SelectableAdapter;
import com.talrerel.osmose.android.util.recycler.holder.BaseViewHolder;
import com.talrerel.osmose.android.util.recycler.item.LayoutItem;
import com.talrerel.osmose.android.util.recycler.item.RecyclerItem;
import com.talrerel.osmose.android.util.views.FixedViewPager;
import com.talrerel.osmose.core.model.enums.furniture.FurnitureDescTabs;

import java.io.Serializable;
import java.util.List;

import eu.davidea.flexibleadapter.FlexibleAdapter;
import eu.davidea.viewholders.FlexibleViewHolder;

/**
 * Rows of a furniture's datasheet, one a tab (description, album, details, more details, reviews)
 * in the catalog's order, between a space at the top and one at the bottom. The listener fills each
 * tab's views.
 */
public final class FurnitureDescriptionAdapter extends SelectableAdapter<FurnitureDescriptionAdapter.Item> {

    /** Fills the views of a tab. */
    public interface Listener {
        /**
         * The holder is the subclass createViewHolder picked for section.tab: FullDescriptionViews
         * for FULL_DESC, AlbumViews for ALBUM, ColumnViews for DETAILS, DetailsViews for
         * DETAILS_MORE, and CommentsViews for any other tab. An implementation can therefore cast
         * it by tab.
         */
        void bindTab(FlexibleViewHolder holder, Section section);
    }

    /** A tab of the datasheet, at its place among the catalog's tabs. */
    public static final class Section implements Serializable {
        public final FurnitureDescTabs tab;
        /**
         * Becomes the Item's rank, which orders the rows; equality between tab items ignores it.
         */
        final int index;

        public Section(final FurnitureDescTabs tab, final int index) {
            this.tab = tab;
            this.index = index;
        }
    }

    private final Listener listener;

    public FurnitureDescriptionAdapter(final Fragment fragment, final Listener listener) {
        super(fragment);
        this.listener = listener;
        // Uses Integer.compare rather than subtraction because spacer ranks sit at the int
        // extremes: Integer.MAX_VALUE minus a rank of -1 would overflow and flip the order. The
        // casts assume every compared item is an Item of this adapter.
        comparator = Optional.of((first, second) -> Integer.compare(((Item) first).rank, ((Item) second).rank));
    }

    public Item createItem(final Section section) {
        return new Item(section);
    }

    /**
     * Because Item.equals matches tabs, a new Item made for the same tab finds the row already
     * shown.
     */
    public int positionOf(final Item item) {
        return getGlobalPositionOf(item);
    }

    public void setItems(final List<Item> items) {
        updateItems(items);
    }

    /** A tab, or space above (first) or below (last) the tabs. */
    public final class Item extends LayoutItem {
        /**
         * Null for a spacer. Every override below checks it first to choose between spacer and tab
         * behaviour.
         */
        final Section section;
        final int rank;

        Item(final Section section) {
            super(section);
            this.section = section;
            this.rank = section.index;
        }

        /**
         * Spacer constructor. last=true ranks it after all tabs and false ranks it before them;
         * the third argument is not read. Binding later sets the row's height from id.
         */
        public Item(final boolean last, final int height, final Object unused) {
            super(true, height);
            this.section = null;
            this.rank = last ? Integer.MAX_VALUE : Integer.MIN_VALUE;
        }

        @Override
        protected int getLayoutResId() {
            if (section == null) {
                return R.layout.item_spacer;
            }
            switch (section.tab) {
                case FULL_DESC:
                    return R.layout.item_description_full;
                case ALBUM:
                    return R.layout.item_description_album;
                case DETAILS:
                    return R.layout.item_description_details;
                case DETAILS_MORE:
                    return R.layout.item_description_details_more;
                // Covers the reviews tab and any tab not listed. It must stay paired with the
                // default in createViewHolder so the holder finds its views in the inflated
                // layout.
                default:
                    return R.layout.item_description_comments;
            }
        }

        @Override
        protected FlexibleViewHolder createViewHolder(final FlexibleAdapter adapter, final View view) {
            if (section == null) {
                return new BaseViewHolder(view, adapter);
            }
            switch (section.tab) {
                case FULL_DESC:
                    return new FullDescriptionViews(view, adapter);
                case ALBUM:
                    return new AlbumViews(view, adapter);
                case DETAILS:
                    return new ColumnViews(view, adapter);
                case DETAILS_MORE:
                    return new DetailsViews(view, adapter);
                default:
                    return new CommentsViews(view, adapter);
            }
        }

        @Override
        protected void bindViewHolder(final FlexibleAdapter adapter, final FlexibleViewHolder holder,
                                      final int position, final List payloads) {
            if (section == null) {
                // Changes the spacer row's layout params in place so it keeps id pixels of space
                // above or below the tabs. This runs on every bind, so a recycled row gets the
                // height of the spacer now bound.
                holder.itemView.getLayoutParams().height = id;
            } else {
                listener.bindTab(holder, section);
            }
        }

        @Override
        public RecyclerItem.ItemType getItemType() {
            // Spacers report HEADER and tab rows OTHER.
            return section == null ? RecyclerItem.ItemType.HEADER : RecyclerItem.ItemType.OTHER;
        }

        @Override
        public boolean equals(final Object other) {
            // Two tab items are equal when their tabs match, whatever their index. Two spacers are
            // equal when their ranks match, so the top and bottom spacers stay distinct. A tab
            // item and a spacer are never equal.
            return other instanceof Item && (section != null
                    ? ((Item) other).section != null && section.tab == ((Item) other).section.tab
                    : ((Item) other).section == null && rank == ((Item) other).rank);
        }

        @Override
        public int hashCode() {
            // Agrees with equals: tab items hash by tab and spacers by rank, so equal items hash
            // alike.
            return section != null ? section.tab.hashCode() : rank;
        }
    }

    /** The presentation tab. */
    public static final class FullDescriptionViews extends BaseViewHolder {
        public final TextView collectionView;
        public final TextView technicalView;
        public final TextView descriptionView;

        FullDescriptionViews(final View view, final FlexibleAdapter adapter) {
            super(view, adapter);
            // The views are looked up once when the holder is made, and the listener reuses these
            // fields on every bind.
            collectionView = (TextView) view.findViewById(R.id.item_description_full_collection);
            technicalView = (TextView) view.findViewById(R.id.item_description_full_technical);
            descriptionView = (TextView) view.findViewById(R.id.item_description_full_description);
        }
    }

    /** The album tab. */
    public static final class AlbumViews extends BaseViewHolder {
        public final FixedViewPager pager;

        AlbumViews(final View view, final FlexibleAdapter adapter) {
            super(view, adapter);
            pager = (FixedViewPager) view.findViewById(R.id.item_description_album_pager);
        }
    }

    /** The details tab: reference, name, price and the rows of buttons. */
    public static final class ColumnViews extends BaseViewHolder {
        public final TextView referenceView;
        public final TextView nameView;
        public final TextView priceLabelView;
        public final TextView priceView;
        public final TextView ecotaxView;
        public final LinearLayout firstRow;
        public final LinearLayout secondRow;

        ColumnViews(final View view, final FlexibleAdapter adapter) {
            super(view, adapter);
            referenceView = (TextView) view.findViewById(R.id.item_description_details_reference);
            nameView = (TextView) view.findViewById(R.id.item_description_details_name);
            priceLabelView = (TextView) view.findViewById(R.id.item_description_details_price_label);
            priceView = (TextView) view.findViewById(R.id.item_description_details_price);
            ecotaxView = (TextView) view.findViewById(R.id.item_description_details_ecotax);
            firstRow = (LinearLayout) view.findViewById(R.id.item_description_details_first_row);
            secondRow = (LinearLayout) view.findViewById(R.id.item_description_details_second_row);
        }
    }

    /** The more details tab: its rows in one or two containers. */
    public static final class DetailsViews extends BaseViewHolder {
        public final ViewGroup firstContainer;
        public final ViewGroup secondContainer;
        public final View secondContainerDivider;

        DetailsViews(final View view, final FlexibleAdapter adapter) {
            super(view, adapter);
            firstContainer = (ViewGroup) view.findViewById(R.id.item_description_more_first_container);
            secondContainer = (ViewGroup) view.findViewById(R.id.item_description_more_second_container);
            secondContainerDivider = view.findViewById(R.id.item_description_more_divider);
        }
    }

    /** The reviews tab: the first reviews and the button to see them all. */
    public static final class CommentsViews extends BaseViewHolder {
        public final ViewGroup commentsLayout;
        public final TextView titleView;
        public final View seeAllView;

        CommentsViews(final View view, final FlexibleAdapter adapter) {
            super(view, adapter);
            commentsLayout = (ViewGroup) view.findViewById(R.id.item_description_comments_list);
            titleView = (TextView) view.findViewById(R.id.item_description_comments_title);
            seeAllView = view.findViewById(R.id.item_description_comments_see_all);
        }
    }
}
