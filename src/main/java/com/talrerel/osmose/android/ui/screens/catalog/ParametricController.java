package com.talrerel.osmose.android.ui.screens.catalog;

import com.google.common.base.Optional;
import com.talrerel.osmose.android.navigation.NavigationState;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.HashMap;

/**
 * The parametric entry of a catalog: the dimensions and item count typed in, and the steps after
 * them (item count, then the end action of the navigation state).
 */
public interface ParametricController {

    ParametricState getState();

    void onItemCountRequested(NavigationState state);

    void onEndAction(NavigationState state);

    /** The values entered so far. */
    final class ParametricState implements Serializable {
        public enum Dimension { DEPTH, HEIGHT, WIDTH }

        public enum Quantity { ITEM_COUNT }

        public final HashMap<Dimension, BigDecimal> dimensions = new HashMap<>();
        public final HashMap<Quantity, Integer> quantities = new HashMap<>();
        public boolean postFurnitureData;
        public boolean confirmed;

        public Optional<BigDecimal> getDimension(final Dimension dimension) {
            return Optional.fromNullable(dimensions.get(dimension));
        }

        public Optional<Integer> getQuantity(final Quantity quantity) {
            return Optional.fromNullable(quantities.get(quantity));
        }

        /** Every dimension and the item count are known. */
        public boolean isSufficient() {
            return dimensions.size() == Dimension.values().length && quantities.containsKey(Quantity.ITEM_COUNT);
        }
    }
}
