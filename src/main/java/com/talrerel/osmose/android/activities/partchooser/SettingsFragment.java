/*
 * Shows the rows of the SettingsView controller registered for its screen type. It registers
 * itself for redraws while its view exists. It hands the controller's dialog listeners back
 * between onResume and onPause, and resets the controller when its view goes.
 */
package com.talrerel.osmose.android.activities.partchooser;

import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.talrerel.osmose.android.activities.screenshotator.BaseCatalogFragment;
import com.talrerel.osmose.android.adapter.SettingsAdapter;
import com.talrerel.osmose.android.bridge.AnalyticsFacade;
import com.talrerel.osmose.android.carrion.R;
import com.talrerel.osmose.android.navigation.items.SettingItem;
import com.talrerel.osmose.android.presentation.views.SettingsView;
import com.talrerel.osmose.android.ui.screen.ScreenFragment;
import com.talrerel.osmose.android.util.recycler.RecyclerConfigurator;

import java.util.ArrayList;
import java.util.List;

/**
 * The settings list of its screen type's controller (SettingsView), redrawn when the controller
 * tells it; the controller's dialogs get their listeners while it is shown.
 */
public final class SettingsFragment extends BaseCatalogFragment implements SettingsView.RefreshListener {
    private SettingsView controller;
    private SettingsAdapter adapter;

    public static SettingsFragment newInstance(final ScreenFragment.ScreenType screenType) {
        final SettingsFragment fragment = new SettingsFragment();
        final Bundle arguments = new Bundle();
        // onAttach reads these arguments back into displayMode and screenType, which the
        // controller lookup needs.
        BaseCatalogFragment.putArguments(arguments, DisplayMode.NORMAL, screenType);
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.basic_recycler, container, false);
        // Opaque white (alpha FF), so the 3D view behind the panel does not show through.
        view.setBackgroundColor(0xFFFFFFFF);
        controller = (SettingsView) host.getController(screenType);
        // Registered before the first refreshAll, so a refresh the controller triggers from now on
        // reaches this list.
        controller.setRefreshListener(this);
        // The adapter must exist before refreshAll runs at the end of this method, because that
        // method writes into it.
        adapter = new SettingsAdapter(this);
        configureRecycler(RecyclerConfigurator.configure((RecyclerView) view.findViewById(R.id.recycler), adapter));
        controller.showPasswordPrompt();
        refreshAll();
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        AnalyticsFacade.sendScreenView(AnalyticsFacade.AnalyticsScreen.SETTINGS);
        // Paired with detachDialogListeners in onPause, so dialog callbacks reach the controller
        // only while the fragment is resumed.
        controller.reattachDialogListeners();
    }

    @Override
    public void onPause() {
        controller.detachDialogListeners();
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        // Unregistering first means the controller no longer calls into this fragment once its
        // view is gone. resetToNormal then puts the controller back in its normal state for the
        // next time the screen opens.
        controller.setRefreshListener(null);
        controller.resetToNormal();
        super.onDestroyView();
    }

    @Override
    public void refreshAll() {
        final List<SettingsAdapter.SettingsItem> rows = new ArrayList<>();
        // Rebuilds every row from the controller's current items on each call; an empty item list
        // clears the list.
        for (final SettingItem item : controller.getItems()) {
            rows.add(SettingsAdapter.create(item.entry()));
        }
        adapter.updateItems(rows);
    }

    @Override
    public void refreshItem(final int id) {
        // The id is not used; a single changed item redraws the whole list.
        refreshAll();
    }
}
