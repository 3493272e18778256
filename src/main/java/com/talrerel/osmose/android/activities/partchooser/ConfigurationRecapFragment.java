/*
 * Shows the recap of one furniture configuration as a recycler list. The configuration arrives
 * serialized in the fragment arguments, and onCreate builds the adapter for its furniture and that
 * furniture's company. onStart then fills the adapter with recap rows built from the configuration
 * and the controller's project. The RecapController is fetched from the host in onAttach and
 * dropped in onDetach, so onStart and onReset rely on running in between. A reset clears the
 * configuration and refreshes both adapter and controller, while a reset reported through
 * onConfigurationReset reopens the catalog activity for that furniture.
 */
package com.talrerel.osmose.android.activities.partchooser;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.common.base.Optional;
import com.google.common.collect.Lists;
import com.talrerel.osmose.android.activities.CatalogActivity;
import com.talrerel.osmose.android.activities.screenshotator.BaseCatalogFragment;
import com.talrerel.osmose.android.adapter.ConfigurationRecapAdapter;
import com.talrerel.osmose.android.carrion.R;
import com.talrerel.osmose.android.callbacks.ConfigurationResetListener;
import com.talrerel.osmose.android.interfaces.controllers.RecapController;
import com.talrerel.osmose.android.navigation.CartRecapItem;
import com.talrerel.osmose.android.util.recycler.RecyclerConfigurator;
import com.talrerel.osmose.core.cache.CacheContext;
import com.talrerel.osmose.core.model.objects.runtime.Configuration;
import com.talrerel.osmose.core.model.objects.server.Furniture;
import com.talrerel.osmose.core.services.CatalogServices;

import java.util.List;

public final class ConfigurationRecapFragment
        extends BaseCatalogFragment
        implements ConfigurationResetListener {

    /**
     * RecapFragment stores the configuration under this same literal string, so the two must
     * change together.
     */
    private static final String TOOL_RECAP_ITEM_CONFIGURATION_KEY = "tool_recap_item_configuration_key";

    private ConfigurationRecapAdapter adapter;
    private Configuration configuration;
    private RecapController controller;

    @Override
    public final void onAttach(final Context context) {
        super.onAttach(context);
        // The host resolves the controller by this fragment's screen type; a null result is
        // reported as a ClassCastException naming the activity.
        controller = (RecapController) host.getController(screenType);
        if (controller == null) {
            throw new ClassCastException(getActivity().getLocalClassName() + " must implement RecapController");
        }
        controller.attachView();
    }

    @Override
    public final void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Requires arguments carrying a Configuration under the key above, so the fragment only
        // works when built with those arguments.
        configuration = (Configuration) getArguments().getSerializable(TOOL_RECAP_ITEM_CONFIGURATION_KEY);
        final Furniture furniture = configuration.furniture();
        // The fragment itself fills the first two constructor arguments, and the company is looked
        // up from the furniture through CatalogServices.
        adapter = new ConfigurationRecapAdapter(
                this,
                this,
                furniture,
                CatalogServices.getInstance().companyOf(furniture)
        );
    }

    @Override
    public final View onCreateView(final LayoutInflater inflater,
                                   final ViewGroup container,
                                   final Bundle savedInstanceState) {
        View fragment = inflater.inflate(R.layout.basic_recycler, container, false);
        RecyclerView recycler = (RecyclerView) fragment.findViewById(R.id.recycler);
        recycler.setHasFixedSize(true);
        configureRecycler(RecyclerConfigurator.configure(recycler, adapter));
        return fragment;
    }

    @Override
    public final void onStart() {
        super.onStart();
        if (configuration.furniture() != null) {
            // Sampled before setItems replaces the rows, so moveTo runs only when the adapter
            // already held items, and then with the new item count.
            final boolean shouldScroll = adapter.getItemCount() > 0;
            final List<ConfigurationRecapAdapter.Item> items = Lists.newArrayList();
            for (final CartRecapItem recapItem : CartRecapItem.buildRecap(
                    configuration,
                    controller.getProject()
            )) {
                // Each recap row becomes an inner Item of this adapter, with a null second
                // argument.
                items.add(adapter.new Item(recapItem, null));
            }
            adapter.setItems(items);
            if (shouldScroll) {
                adapter.moveTo(0, adapter.getItemCount());
            }
        }
    }

    @Override
    public final void onDetach() {
        controller = null;
        super.onDetach();
    }

    @Override
    public final void onReset() {
        // Does nothing while detached or before onCreate. Otherwise the configuration is cleared
        // first, so the adapter and controller refresh from the emptied state.
        if (controller != null && adapter != null) {
            configuration.clearConfig();
            adapter.refresh();
            controller.refresh();
        }
    }

    @Override
    public final void onConfigurationReset(final Configuration configuration) {
        // Reopens the catalog activity for the reset configuration's furniture, with an absent
        // optional extra.
        CatalogActivity.start(getActivity(), configuration.furniture(), Optional.absent());
    }
}
