/*
 * Last parametric step: one field for the item count. A filled value is stored as an int, the
 * entry is marked confirmed and the controller's end action runs.
 */
package com.talrerel.osmose.android.activities.fragments.catalog;

import com.talrerel.osmose.android.navigation.NavigationState;
import com.talrerel.osmose.android.ui.screen.ScreenFragment;
import com.talrerel.osmose.android.ui.screens.catalog.ParametricController;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.List;

/**
 * Last parametric step: the number of items; the entry is then confirmed and the state's end action
 * runs.
 */
public final class ParametricItemCountFragment extends ParametricFragment {

    public static ParametricItemCountFragment newInstance(final NavigationState state,
                                                          final ScreenFragment.ScreenType screenType) {
        return withArguments(new ParametricItemCountFragment(), state, screenType);
    }

    @Override
    List<String> labels(final NavigationState state) {
        // A single label, so values in validate has exactly one entry.
        return Collections.singletonList(getString(com.talrerel.osmose.android.carrion.R.string.catalog_parametric_dimensions_itemcount));
    }

    @Override
    void validate(final ParametricController controller, final NavigationState state, final List<BigDecimal> values) {
        // An empty field does nothing: the step stays open and confirmed keeps its earlier value.
        if (values.get(0) != null) {
            // intValue drops any fraction, so 2.9 is stored as 2.
            controller.getState().quantities.put(ParametricController.ParametricState.Quantity.ITEM_COUNT, values.get(0).intValue());
            controller.getState().confirmed = true;
            controller.onEndAction(state);
        }
    }
}
