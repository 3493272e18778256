/*
 * Shows the recap of one configuration as a RecyclerView list with one label and price line per
 * row. setItems swaps the whole list, and each row wraps a CartRecapItem whose view item decides,
 * by its runtime type, which label and price the row shows. Only a furniture row reacts to a tap,
 * which passes the furniture's datasheet configuration to the ConfigurationResetListener.
 */
package com.talrerel.osmose.android.adapter;

import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.common.collect.Lists;
import com.talrerel.osmose.android.callbacks.ConfigurationResetListener;
import com.talrerel.osmose.android.carrion.R;
import com.talrerel.osmose.android.navigation.CartRecapItem;
import com.talrerel.osmose.core.model.objects.runtime.views.configuration.ConfigurationViewAccessoryHeader;
import com.talrerel.osmose.core.model.objects.runtime.views.configuration.ConfigurationViewFurniture;
import com.talrerel.osmose.core.model.objects.runtime.views.configuration.ConfigurationViewPart;
import com.talrerel.osmose.core.model.objects.runtime.views.configuration.ConfigurationViewShadeHeader;
import com.talrerel.osmose.core.model.objects.runtime.views.configuration._ConfigurationViewItem;
import com.talrerel.osmose.core.model.objects.server.Company;
import com.talrerel.osmose.core.model.objects.server.Furniture;

import java.util.List;

/**
 * The recap of one configuration: its furniture, then its shades and accessories with their
 * prices, spaced by empty rows. A tap on the furniture opens it again in the catalog.
 */
public final class ConfigurationRecapAdapter extends RecyclerView.Adapter<ConfigurationRecapAdapter.Holder> {
    private final Fragment fragment;
    private final ConfigurationResetListener listener;
    private final Furniture furniture;
    private final Company company;
    /**
     * Replaced as a whole by setItems; rows read it by position.
     */
    private List<Item> items = Lists.newArrayList();

    public ConfigurationRecapAdapter(final Fragment fragment, final ConfigurationResetListener listener,
            final Furniture furniture, final Company company) {
        this.fragment = fragment;
        this.listener = listener;
        this.furniture = furniture;
        this.company = company;
    }

    /** One row of the recap. */
    public final class Item {
        final CartRecapItem recapItem;

        public Item(final CartRecapItem recapItem, final Object unused) {
            this.recapItem = recapItem;
        }
    }

    static final class Holder extends RecyclerView.ViewHolder {
        final TextView label;
        final TextView price;

        Holder(final View view) {
            super(view);
            label = (TextView) view.findViewById(R.id.item_recap_line_label);
            price = (TextView) view.findViewById(R.id.item_recap_line_price);
        }
    }

    /**
     * Takes the given list as is and redraws every row.
     */
    public void setItems(final List<Item> newItems) {
        items = newItems;
        notifyDataSetChanged();
    }

    /** Redraws the rows from the given position on. */
    public void moveTo(final int position, final int count) {
        // Redraws count rows starting at position, so position 3 with count 2 redraws rows 3 and
        // 4.
        notifyItemRangeChanged(position, count);
    }

    public void refresh() {
        notifyDataSetChanged();
    }

    @Override
    public Holder onCreateViewHolder(final ViewGroup parent, final int viewType) {
        return new Holder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_recap_line, parent, false));
    }

    @Override
    public void onBindViewHolder(final Holder holder, final int position) {
        // The view item may be null; the row then keeps a blank label and price.
        final _ConfigurationViewItem item = items.get(position).recapItem.item;
        String label = "";
        String price = "";
        // Cleared first because holders are reused: a row that last showed furniture would
        // otherwise keep its tap.
        holder.itemView.setOnClickListener(null);
        if (item instanceof ConfigurationViewFurniture) {
            final ConfigurationViewFurniture furnitureView = (ConfigurationViewFurniture) item;
            label = furnitureView.name();
            price = furnitureView.price(_ConfigurationViewItem.Usage.RECAP);
            // Only furniture rows are tappable; the tap hands the listener the configuration for
            // the datasheet.
            holder.itemView.setOnClickListener(view -> listener.onConfigurationReset(furnitureView.configurationForDatasheet()));
        } else if (item instanceof ConfigurationViewPart) {
            label = ((ConfigurationViewPart) item).name(_ConfigurationViewItem.Usage.RECAP);
            price = ((ConfigurationViewPart) item).price(_ConfigurationViewItem.Usage.RECAP);
        } else if (item instanceof ConfigurationViewShadeHeader) {
            // Shade and accessory headers set only a label, so their price stays blank.
            label = ((ConfigurationViewShadeHeader) item).title(_ConfigurationViewItem.Usage.RECAP);
        } else if (item instanceof ConfigurationViewAccessoryHeader) {
            label = ((ConfigurationViewAccessoryHeader) item).title(_ConfigurationViewItem.Usage.RECAP);
        }
        // Any other item type leaves the label blank.
        holder.label.setText(label);
        // The price shows only when the item allows it and is blank otherwise, for furniture and
        // parts too.
        holder.price.setText(item != null && item.displayPrice() ? price : "");
    }

    @Override
    public int getItemCount() {
        return items.size();
    }
}
