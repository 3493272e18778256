/*
 * Shows the catalogs held in the cache context as rows of names, laid out in the number of columns
 * that a resource sets. Tapping a row passes that catalog to the catalog controller that the host
 * gives for this fragment's screen type. The rows are reloaded from the cache each time the view
 * is built. The empty-state text shows only when that load returned no catalog.
 */
package com.talrerel.osmose.android.activities.fragments;

import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.talrerel.osmose.android.activities.screenshotator.BaseCatalogFragment;
import com.talrerel.osmose.android.carrion.R;
import com.talrerel.osmose.android.ui.screen.ScreenFragment;
import com.talrerel.osmose.android.ui.screens.catalog.ICatalogController;
import com.talrerel.osmose.android.util.recycler.RecyclerConfigurator;
import com.talrerel.osmose.core.cache.CacheContext;
import com.talrerel.osmose.core.model.objects.server.Catalog;

import java.util.ArrayList;
import java.util.List;

/**
 * The list of the catalogs: a tap opens one through the catalog controller.
 */
public final class CatalogsFragment extends BaseCatalogFragment {

    /**
     * Backs the adapter: onCreateView fills it, onBindViewHolder reads it by position and
     * getItemCount by size.
     */
    private final List<Catalog> catalogs = new ArrayList<>();

    public static CatalogsFragment newInstance(final ScreenFragment.ScreenType screenType) {
        final CatalogsFragment fragment = new CatalogsFragment();
        final Bundle bundle = new Bundle();
        // Screen types shown in the drawer get the drawer display mode, and all others get the
        // normal one.
        putArguments(bundle, screenType.isInDrawer() ? DisplayMode.DRAWER : DisplayMode.NORMAL, screenType);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_categories, container, false);
        // Cleared before the refill, because onCreateView can run again on the same fragment and
        // the catalogs would otherwise be listed twice.
        catalogs.clear();
        catalogs.addAll(CacheContext.catalogs().listCatalogs());
        final RecyclerConfigurator configurator = RecyclerConfigurator.of((RecyclerView) view.findViewById(R.id.recycler),
                new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
                    @Override
                    public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
                        return new RecyclerView.ViewHolder(LayoutInflater.from(parent.getContext())
                                .inflate(R.layout.item_category, parent, false)) { };
                    }

                    @Override
                    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
                        final Catalog catalog = catalogs.get(position);
                        ((TextView) holder.itemView.findViewById(R.id.item_category_name)).setText(catalog.name());
                        // The listener keeps this row's catalog but looks up the controller only
                        // when tapped, so it uses the one the host holds at that moment. The cast
                        // expects that controller to implement ICatalogController.
                        holder.itemView.setOnClickListener(clicked ->
                                ((ICatalogController) host.getController(screenType)).openCatalog(catalog));
                    }

                    @Override
                    public int getItemCount() {
                        return catalogs.size();
                    }
                })
                .columns(getResources().getInteger(R.integer.category_recyclers_columns));
        // The column count comes from an integer resource, so it can differ between resource
        // configurations.
        configureRecycler(configurator);
        final TextView empty = (TextView) view.findViewById(android.R.id.empty);
        empty.setText(R.string.catalogs_empty);
        // Worked out once from the list just loaded; nothing here updates it later.
        empty.setVisibility(catalogs.isEmpty() ? View.VISIBLE : View.GONE);
        return view;
    }
}
