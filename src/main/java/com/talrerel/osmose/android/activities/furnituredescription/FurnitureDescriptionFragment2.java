/*
 * Binds the furniture description views when attached and fills the grid of furniture details,
 * reusing row views from one fill to the next. onAttach2 finds the recycler, photo and background
 * views and creates one empty pool per row type in ViewCache, and onDetach2 drops them.
 * fillDetails must run between those two calls, because it files the old rows into the pools and
 * takes new rows back out. The other methods serve the pager and scroll code: selectItem redraws
 * one recycler item, parallaxPhoto shifts the photo as the list scrolls, pickColumn chooses a
 * category row, and PageChangeListener writes currentPosition.
 */
package com.talrerel.osmose.android.activities.furnituredescription;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.DrawableRes;
import android.support.annotation.LayoutRes;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.common.base.Optional;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.talrerel.osmose.android.adapter.FurnitureDescriptionAdapter;
import com.talrerel.osmose.android.carrion.R;
import com.talrerel.osmose.android.ui.screens.datasheet.DescriptionPresenter;
import com.talrerel.osmose.android.util.recycler.SelectableAdapter;
import com.talrerel.osmose.android.util.views.TalrerelImageView;
import com.talrerel.osmose.android.util.views.TalrerelTextView;
import com.talrerel.osmose.android.util.views.ViewAttachment;
import com.talrerel.osmose.core.files.FileCache;
import com.talrerel.osmose.core.model.objects.server.Furniture;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Map;

/**
 * Infos sur le meuble.
 */
final class FurnitureDescriptionFragment2 extends ViewAttachment {

    /**
     * Holds the pools of spare detail rows plus the context used to inflate new ones; both live
     * from onAttach2 to onDetach2.
     */
    private final ViewCache viewCache = new ViewCache();

    RecyclerView recyclerView;
    TalrerelImageView photoView;

    TalrerelImageView backgroundView;

    /**
     * Index of the pager page currently selected, as set by PageChangeListener.
     */
    int currentPosition;

    @Override
    public final void onAttach2(final View view, final Bundle savedInstanceState) {
        recyclerView = (RecyclerView) view.findViewById(R.id.fragment_description_recycler);
        photoView = (TalrerelImageView) view.findViewById(R.id.fragment_description_photo);
        backgroundView = (TalrerelImageView) view.findViewById(R.id.fragment_description_background);
        viewCache.context = view.getContext();
        // Every row type needs a pool before fillDetails runs, since fillDetails adds to and takes
        // from pools.get(type) without a null check.
        viewCache.pools.put(ViewCache.ViewType.ICONS, Lists.<ViewCache.ItemHolder>newArrayList());
        viewCache.pools.put(ViewCache.ViewType.SYMBOLS, Lists.<ViewCache.ItemHolder>newArrayList());
        viewCache.pools.put(ViewCache.ViewType.TEXT, Lists.<ViewCache.ItemHolder>newArrayList());
    }

    @Override
    public final void onDetach2() {
        // Clearing the pools drops the spare rows together with the context, so a later
        // fillDetails needs onAttach2 to run first.
        viewCache.context = null;
        viewCache.pools.clear();

        recyclerView = null;
        photoView = null;
        backgroundView = null;
    }

    final void selectItem(final int position) {
        // Only the item at position is redrawn, so the adapter can show its new selection state;
        // before an adapter is set nothing happens.
        final SelectableAdapter adapter = (SelectableAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            adapter.notifyItemChanged(position);
        }
    }

    final void parallaxPhoto(final int offset) {
        // The photo moves by half the scroll offset and is clamped at zero, so it can slide up but
        // never below its resting place. From -10, an offset of 30 gives -25, and an offset of -40
        // gives 10, which is kept at 0. A photo set to GONE is left alone.
        if (photoView.getVisibility() != View.GONE) {
            final float y = photoView.getTranslationY() - offset / 2f;
            photoView.setTranslationY(Math.min(y, 0.f));
        }
    }

    static ViewGroup pickColumn(final FurnitureDescriptionAdapter.ColumnViews categories, final int half, final int count) {
        // Counts up to half go to the first row: with half 3, items 1 to 3 land in firstRow and
        // item 4 in secondRow.
        return count <= half ? categories.firstRow : categories.secondRow;
    }

    /**
     * Remplit la grille des détails de la description de meuble en reutilisant les anciennes vues si possible et en mettant en cache les nouvelles.
     * @param views Conteneurs.
     * @param context Contexte.
     * @param presenter Source de données.
     */
    final void fillDetails(final FurnitureDescriptionAdapter.DetailsViews views, final Context context, final DescriptionPresenter presenter) {
        //On vide les containers et on stocke leurs enfants pour pouvoir les réutiliser
        for (int i = views.firstContainer.getChildCount() - 1; i >= 0; i--) {
            // Children are walked from the last one down. Each child tagged with an ItemHolder
            // goes back to the pool of its own type, and a child with any other tag is skipped
            // through the caught ClassCastException.
            final View view = views.firstContainer.getChildAt(i);
            if (view.getTag() != null) {
                try {
                    final ViewCache.ItemHolder holder = (ViewCache.ItemHolder) view.getTag();
                    viewCache.pools.get(holder.type).add(holder);
                } catch (ClassCastException ignored) {
                }
            }
        }
        // The container is emptied only after its rows are saved, so the next rows added can reuse
        // those same views.
        views.firstContainer.removeAllViews();
        // The second container gets the same recovery; it is filled only when is_landscape is
        // true.
        for (int i = views.secondContainer.getChildCount() - 1; i >= 0; i--) {
            final View view = views.secondContainer.getChildAt(i);
            if (view.getTag() != null) {
                try {
                    final ViewCache.ItemHolder holder = (ViewCache.ItemHolder) view.getTag();
                    viewCache.pools.get(holder.type).add(holder);
                } catch (ClassCastException ignored) {
                }
            }
        }
        views.secondContainer.removeAllViews();

        // The boolean resource is_landscape decides whether the details are split over two
        // containers or all go into the first.
        final boolean multipleContainers = context.getResources().getBoolean(R.bool.is_landscape);

        final Furniture furniture = presenter.getData().item.furniture();

        //Récupère le nombre de détails du meuble et en déduit l'index à partir duquel il faut mettre les detail dans le 2em container si besoin
        final int allCount = furniture.detailsCount();
        // half is the last row index kept in the first container: 5 details give ceil(2.5) = 3, so
        // rows 1 to 3 go to the first container and rows 4 and 5 to the second, while 4 details
        // give 2. The split follows detailsCount, so it matches the rows added below only when
        // that count agrees with the has checks.
        final int half = (int) Math.ceil(allCount / 2.);
        // count is the 1-based index of the next row and goes up once for each row added, in the
        // fixed order of the checks below.
        int count = 1;

        //Adds details
        if (furniture.hasX()) {
            // Dimension labels come from the furniture's catalog, while the other labels come from
            // string resources.
            addIconRow(pickContainer(views, multipleContainers, half, count++), furniture.catalog().xDimensionName() + " :", R.drawable.ic_dimen_x, furniture.getXAsString(true));
        }
        if (furniture.hasZ()) {
            addIconRow(pickContainer(views, multipleContainers, half, count++), furniture.catalog().zDimensionName() + " :", R.drawable.ic_dimen_z, furniture.getZAsString(true));
        }
        if (furniture.hasY()) {
            addIconRow(pickContainer(views, multipleContainers, half, count++), furniture.catalog().yDimensionName() + " :", R.drawable.ic_dimen_y, furniture.getYAsString(true));
        }
        if (furniture.hasDiameter()) {
            addIconRow(pickContainer(views, multipleContainers, half, count++), context.getString(R.string.furniture_diameter), R.drawable.ic_diameter, furniture.diameterAsString(true));
        }
        if (furniture.hasVolume()) {
            addIconRow(pickContainer(views, multipleContainers, half, count++), context.getString(R.string.furniture_volume), R.drawable.ic_volume, furniture.volumeAsString(true));
        }
        if (furniture.hasWeight()) {
            addIconRow(pickContainer(views, multipleContainers, half, count++), context.getString(R.string.furniture_weight), R.drawable.ic_weight, furniture.weightAsStringWithUnit());
        }
        if (furniture.hasMaxLoad()) {
            addIconRow(pickContainer(views, multipleContainers, half, count++), context.getString(R.string.furniture_max_load), R.drawable.ic_max_load, furniture.maxLoadAsString(true));
        }
        if (furniture.hasSymbols()) {
            final ViewGroup target = pickContainer(views, multipleContainers, half, count++);

            final String symbolsTitle = context.getString(R.string.furniture_symbols);
            final Optional<String> symbols = furniture.symbols();
            final Optional<String> symbolsFontUrl = furniture.catalog().symbolsFontUrl();

            // A spare symbols row is reused when one is pooled, otherwise a new one is inflated;
            // either way it is added to target further down.
            final ViewCache.ItemHolder holder = viewCache.pools.get(ViewCache.ViewType.SYMBOLS).isEmpty()
                    ? new ViewCache.ItemHolder(LayoutInflater.from(viewCache.context).inflate(ViewCache.ViewType.SYMBOLS.viewId, target, false), ViewCache.ViewType.SYMBOLS)
                    : viewCache.pools.get(ViewCache.ViewType.SYMBOLS).remove(0);

            holder.label.setText(symbolsTitle);
            holder.value.setText(symbols.orNull());
            Optional<File> symbolsFont;
            // If the font cannot be cached, the IOException leads to an absent font, so setFont
            // gets null and the fill goes on.
            try {
                symbolsFont = FileCache.cacheFileFor(symbolsFontUrl, true);
            } catch (IOException e) {
                symbolsFont = Optional.absent();
            }
            holder.value.setFont(symbolsFont.orNull());
            target.addView(holder.view);
        }
        if (furniture.hasSize()) {
            addTextRow(pickContainer(views, multipleContainers, half, count++), context.getString(R.string.furniture_size), furniture.size());
        }
        if (furniture.hasColors()) {
            addTextRow(pickContainer(views, multipleContainers, half, count++), context.getString(R.string.furniture_colors), furniture.colors());
        }
        if (furniture.hasMaterials()) {
            addTextRow(pickContainer(views, multipleContainers, half, count++), context.getString(R.string.furniture_materialss), furniture.materials());
        }
        if (furniture.hasParcelCount()) {
            // Optional.of wraps the count as text so it can share addTextRow with the optional
            // values.
            addTextRow(pickContainer(views, multipleContainers, half, count++), context.getString(R.string.furniture_parcel_count), Optional.of(Integer.toString(furniture.parcelCount())));
        }

        // The second container and its divider are shown only in landscape, so a portrait screen
        // shows one column.
        if (multipleContainers) {
            views.secondContainer.setVisibility(View.VISIBLE);
            views.secondContainerDivider.setVisibility(View.VISIBLE);
        } else {
            views.secondContainer.setVisibility(View.GONE);
            views.secondContainerDivider.setVisibility(View.GONE);
        }
    }

    // En paysage, les détails au-delà de la moitié vont dans le second container
    private static ViewGroup pickContainer(final FurnitureDescriptionAdapter.DetailsViews views, final boolean multipleContainers, final int half, final int index) {
        // The test is strictly greater than: with half 3, index 3 stays in the first container and
        // index 4 moves to the second.
        return multipleContainers && index > half ? views.secondContainer : views.firstContainer;
    }

    private void addIconRow(final ViewGroup target, final String name, @DrawableRes final int icon, final String value) {
        // Takes the first spare icons row when the pool has one, otherwise inflates a new row
        // without attaching it, since addView attaches it below.
        final ViewCache.ItemHolder holder = viewCache.pools.get(ViewCache.ViewType.ICONS).isEmpty()
                ? new ViewCache.ItemHolder(LayoutInflater.from(viewCache.context).inflate(ViewCache.ViewType.ICONS.viewId, target, false), ViewCache.ViewType.ICONS)
                : viewCache.pools.get(ViewCache.ViewType.ICONS).remove(0);

        holder.label.setText(name);
        // Setting the left drawable on every fill replaces the icon that a reused row showed
        // before.
        holder.label.setCompoundDrawablesWithIntrinsicBounds(icon, 0, 0, 0);
        holder.value.setText(value);

        target.addView(holder.view);
    }

    private void addTextRow(final ViewGroup target, final String title, final Optional<String> content) {
        // Same reuse as addIconRow but from the TEXT pool; absent content is shown as null text.
        final ViewCache.ItemHolder holder = viewCache.pools.get(ViewCache.ViewType.TEXT).isEmpty()
                ? new ViewCache.ItemHolder(LayoutInflater.from(viewCache.context).inflate(ViewCache.ViewType.TEXT.viewId, target, false), ViewCache.ViewType.TEXT)
                : viewCache.pools.get(ViewCache.ViewType.TEXT).remove(0);

        holder.label.setText(title);
        holder.value.setText(content.orNull());

        target.addView(holder.view);
    }

    /**
     * Cache des vues de détails réutilisables, classées par type.
     */
    static final class ViewCache {

        /**
         * One list of spare holders per ViewType; holders are taken from the front and added at
         * the end.
         */
        private final Map<ViewType, List<ViewCache.ItemHolder>> pools = Maps.newHashMap();
        private Context context;

        enum ViewType {

            ICONS(R.layout.fragment_description_details_moreinfo_item),
            SYMBOLS(R.layout.fragment_description_details_moreinfo_text_item),
            /**
             * SYMBOLS and TEXT share one layout but keep separate pools, because a SYMBOLS holder
             * is set up for symbols once, at creation, and must not come back as a plain text row.
             */
            TEXT(R.layout.fragment_description_details_moreinfo_text_item);
            private final int viewId;

            ViewType(@LayoutRes final int viewId) {
                this.viewId = viewId;
            }
        }

        static final class ItemHolder {

            /**
             * type picks the pool that the holder returns to.
             */
            public final ViewType type;
            private final TextView label;
            private final TalrerelTextView value;
            public final View view;

            private ItemHolder(final View view, final ViewType type) {
                this.type = type;
                this.view = view;
                // The tag links the view back to this holder, which is how fillDetails finds the
                // holder when emptying a container.
                this.view.setTag(this);
                label = (TextView) view.findViewById(R.id.fragment_description_details_moreinfo_label);
                value = (TalrerelTextView) view.findViewById(R.id.fragment_description_details_moreinfo_value);
                if (type == ViewType.SYMBOLS) {
                    value.setIsForSymbols(true);
                    // The symbols text is sized in pixels to the detail row height dimension.
                    value.setTextSize(TypedValue.COMPLEX_UNIT_PX, view.getResources().getDimensionPixelOffset(R.dimen.furniture_description_details_item_height));
                }
            }
        }
    }
}
