/*
 * First parametric step: it asks for three dimensions, labelled with the catalog's axis names,
 * writes the typed ones into the parametric state and then asks the controller for the item-count
 * step.
 */
package com.talrerel.osmose.android.activities.fragments.catalog;

import com.talrerel.osmose.android.navigation.NavigationState;
import com.talrerel.osmose.android.ui.screen.ScreenFragment;
import com.talrerel.osmose.android.ui.screens.catalog.ParametricController;
import com.talrerel.osmose.core.model.objects.server.Catalog;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;

/**
 * First parametric step: the width, depth and height (named as the catalog names its axes), then the
 * item count.
 */
public final class ParametricDimensionsFragment extends ParametricFragment {

    /**
     * Maps each field index to a dimension (0 is WIDTH, 1 is DEPTH, 2 is HEIGHT), so labels() must
     * list the x, y and z names in the same order.
     */
    private static final ParametricController.ParametricState.Dimension[] ORDER = {
        ParametricController.ParametricState.Dimension.WIDTH,
        ParametricController.ParametricState.Dimension.DEPTH,
        ParametricController.ParametricState.Dimension.HEIGHT,
    };

    public static ParametricDimensionsFragment newInstance(final NavigationState state,
                                                           final ScreenFragment.ScreenType screenType) {
        return withArguments(new ParametricDimensionsFragment(), state, screenType);
    }

    @Override
    List<String> labels(final NavigationState state) {
        final Catalog catalog = state.catalog;
        return Arrays.asList(catalog.xDimensionName(), catalog.yDimensionName(), catalog.zDimensionName());
    }

    @Override
    void validate(final ParametricController controller, final NavigationState state, final List<BigDecimal> values) {
        // Reads three values, which holds because the base class builds one value per label.
        for (int i = 0; i < ORDER.length; i++) {
            if (values.get(i) != null) {
                controller.getState().dimensions.put(ORDER[i], values.get(i));
            } else {
                // An empty field removes a value stored earlier, so going back and clearing a
                // field does not keep the old dimension.
                controller.getState().dimensions.remove(ORDER[i]);
            }
        }
        // Runs even when all three fields were empty.
        controller.onItemCountRequested(state);
    }
}
