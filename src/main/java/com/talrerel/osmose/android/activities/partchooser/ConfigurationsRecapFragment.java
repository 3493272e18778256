/*
 * Lists every configuration in the controller's selections together with its selected flag, and
 * relays the adapter's select and toggle events back to the RecapController. The controller comes
 * from the host in onAttach and is cleared in onDetach. The adapter is built in onCreate with this
 * fragment registered as both its toggle listener and its select listener. Rows are rebuilt from
 * controller.getSelections() each time hidePanels passes its panel check, which onStart triggers
 * with an empty panel list.
 */
package com.talrerel.osmose.android.activities.partchooser;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.common.collect.Lists;
import com.talrerel.osmose.android.activities.BaseActivity;
import com.talrerel.osmose.android.activities.screenshotator.BaseCatalogFragment;
import com.talrerel.osmose.android.adapter.ConfigurationsRecapAdapter;
import com.talrerel.osmose.android.carrion.R;
import com.talrerel.osmose.android.callbacks.ConfigurationListener;
import com.talrerel.osmose.android.callbacks.ConfigurationToggleListener;
import com.talrerel.osmose.android.interfaces.controllers.RecapController;
import android.support.v7.widget.LinearLayoutManager;
import com.talrerel.osmose.android.util.recycler.RecyclerConfigurator;
import com.talrerel.osmose.core.analytics.ApplicationConfig;
import com.talrerel.osmose.core.model.objects.runtime.Configuration;
import com.talrerel.osmose.core.util.PhotoStyle;

import java.util.List;
import java.util.Map;

public final class ConfigurationsRecapFragment
        extends BaseCatalogFragment
        implements ConfigurationToggleListener, ConfigurationListener {

    private ConfigurationsRecapAdapter adapter;
    private RecapController controller;

    @Override
    public final void onAttach(final Context context) {
        super.onAttach(context);
        // Looked up by screen type; a null controller is reported as a ClassCastException naming
        // the activity.
        controller = (RecapController) host.getController(screenType);
        if (controller == null) {
            throw new ClassCastException(getActivity().getLocalClassName() + " must implement RecapController");
        }
        controller.attachView();
    }

    @Override
    public final void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        adapter = new ConfigurationsRecapAdapter(this, PhotoStyle.CENTER_CROP);
        // Registering here means selection and toggle events reach onConfigurationSelected and
        // onConfigurationToggled below.
        adapter.toggleListeners.add(this);
        adapter.selectListeners.add(this);
    }

    @Override
    public final View onCreateView(final LayoutInflater inflater,
                                   final ViewGroup container,
                                   final Bundle savedInstanceState) {
        View fragment = inflater.inflate(R.layout.basic_recycler, container, false);
        RecyclerView recycler = (RecyclerView) fragment.findViewById(R.id.recycler);
        recycler.setHasFixedSize(true);
        // Orientation 1 is LinearLayoutManager.VERTICAL, not reversed. Recycling children on
        // detach returns the row views to the pool when the recycler leaves the window.
        final LinearLayoutManager layoutManager = new LinearLayoutManager(recycler.getContext(), 1, false);
        layoutManager.setRecycleChildrenOnDetach(true);
        configureRecycler(RecyclerConfigurator.configure(layoutManager, recycler, adapter));
        return fragment;
    }

    @Override
    public final void onStart() {
        super.onStart();
        // Calling with no panels runs the override below, which rebuilds the rows whenever
        // BaseActivity.hasPanels accepts the empty array.
        hidePanels();
    }

    @Override
    public final void hidePanels(final ApplicationConfig.PanelType... panels) {
        super.hidePanels(panels);
        if (BaseActivity.hasPanels(null, panels)) {
            // One row per selection entry: the key is the configuration and the value its selected
            // state. For example, {A=true, B=false} yields rows (A, true) and (B, false) in the
            // map's iteration order, and the capacity is sized from the same map.
            final List<ConfigurationsRecapAdapter.Item> items = Lists.newArrayListWithCapacity(controller.getSelections().size());
            for (final Map.Entry<Configuration, Boolean> configuration : controller.getSelections().entrySet()) {
                items.add(
                        adapter.new Item(
                                configuration.getKey(),
                                configuration.getValue(),
                                null
                        )
                );
            }
            adapter.setItems(items);
        }
    }

    @Override
    public final void onDetach() {
        controller = null;
        super.onDetach();
    }

    @Override
    public final void onConfigurationSelected(final Configuration configuration) {
        // Forwards to the controller, which is set only between onAttach and onDetach.
        controller.selectConfiguration(configuration);
    }

    @Override
    public final void onConfigurationToggled(final Configuration configuration,
                                             final boolean selected) {
        // Passes the row's configuration and its new state straight to the controller's toggle.
        controller.toggleConfiguration(configuration, selected);
    }
}
