/*
 * Lists configurations with a tick box on each row and reports user actions to two listener sets:
 * ticking goes to toggleListeners along with the new state, and tapping the row goes to
 * selectListeners. The tick state lives in each Item, so it survives holder reuse. setItems
 * replaces the list and redraws every row.
 */
package com.talrerel.osmose.android.adapter;

import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.talrerel.osmose.android.callbacks.ConfigurationListener;
import com.talrerel.osmose.android.callbacks.ConfigurationToggleListener;
import com.talrerel.osmose.android.carrion.R;
import com.talrerel.osmose.core.model.objects.runtime.Configuration;
import com.talrerel.osmose.core.util.PhotoStyle;

import java.util.List;
import java.util.Set;

/**
 * The recap list: one row per configuration with its name, its price and a box ticking it. A tap
 * on the row selects the configuration, a tick toggles it.
 */
public final class ConfigurationsRecapAdapter extends RecyclerView.Adapter<ConfigurationsRecapAdapter.Holder> {
    /**
     * Insertion-ordered sets; each listener of the matching set hears every event, in the order it
     * was added.
     */
    public final Set<ConfigurationToggleListener> toggleListeners = Sets.newLinkedHashSet();
    public final Set<ConfigurationListener> selectListeners = Sets.newLinkedHashSet();
    private final Fragment fragment;
    private final PhotoStyle photoStyle;
    private List<Item> items = Lists.newArrayList();

    public ConfigurationsRecapAdapter(final Fragment fragment, final PhotoStyle photoStyle) {
        this.fragment = fragment;
        this.photoStyle = photoStyle;
    }

    /** A configuration and whether it is ticked. */
    public final class Item {
        final Configuration configuration;
        /**
         * Written by the check box listener so that a rebind shows the last tick.
         */
        boolean ticked;

        public Item(final Configuration configuration, final boolean ticked, final Object unused) {
            this.configuration = configuration;
            this.ticked = ticked;
        }
    }

    static final class Holder extends RecyclerView.ViewHolder {
        final TextView name;
        final TextView price;
        final CheckBox ticked;

        Holder(final View view) {
            super(view);
            name = (TextView) view.findViewById(R.id.item_recap_configuration_name);
            price = (TextView) view.findViewById(R.id.item_recap_configuration_price);
            ticked = (CheckBox) view.findViewById(R.id.item_recap_configuration_selection);
        }
    }

    public void setItems(final List<Item> newItems) {
        items = newItems;
        notifyDataSetChanged();
    }

    @Override
    public Holder onCreateViewHolder(final ViewGroup parent, final int viewType) {
        return new Holder(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_recap_configuration, parent, false));
    }

    @Override
    public void onBindViewHolder(final Holder holder, final int position) {
        final Item item = items.get(position);
        holder.name.setText(item.configuration.furniture().name());
        // A configuration that hides its price shows a dash instead of its total.
        holder.price.setText(item.configuration.displayPrice() ? item.configuration.prices().totalAsString() : "-");
        // Removed before setChecked because the holder is reused: otherwise setting this row's
        // state would fire the previous row's listener and flip that item.
        holder.ticked.setOnCheckedChangeListener(null);
        holder.ticked.setChecked(item.ticked);
        holder.ticked.setOnCheckedChangeListener((button, checked) -> {
            // Stored before the listeners run, so they see the item already updated.
            item.ticked = checked;
            for (final ConfigurationToggleListener listener : toggleListeners) {
                listener.onConfigurationToggled(item.configuration, checked);
            }
        });
        // A row tap selects the configuration and leaves its tick unchanged.
        holder.itemView.setOnClickListener(view -> {
            for (final ConfigurationListener listener : selectListeners) {
                listener.onConfigurationSelected(item.configuration);
            }
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }
}
