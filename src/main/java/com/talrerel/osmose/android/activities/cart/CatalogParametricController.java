/*
 * Connects parametric catalog events to the owning CatalogController and keeps the parametric
 * inputs across instance-state saves. saveState packs the shared ParametricState into a nested
 * bundle under a key scoped by controller.instanceKey: its dimension and quantity maps and its
 * post-furniture flag. restoreState merges them back into the same state object. The navigation
 * callbacks act only while the controller is attached and its activity is not stopped. They either
 * show a new navigation state or hand the chosen configuration's furniture to the controller. The
 * controller field must be set before any method here runs.
 */
package com.talrerel.osmose.android.activities.cart;

import android.os.Bundle;

import com.talrerel.osmose.android.navigation.NavigationState;
import com.talrerel.osmose.android.ui.screens.catalog.ParametricController;
import com.talrerel.osmose.core.model.objects.runtime.Configuration;

import java.util.HashMap;

final class CatalogParametricController implements ParametricController {

    CatalogController controller;
    /**
     * Final and shared by reference. getState hands out this instance, and restoreState fills it
     * in place rather than replacing it, so anyone holding the reference sees the restored values.
     */
    final ParametricState state = new ParametricState();

    CatalogParametricController() {
    }

    public final void saveState(Bundle instanceState) {
        Bundle bundle = new Bundle();
        bundle.putSerializable("bigdecimals", state.dimensions);
        bundle.putSerializable("integers", state.quantities);
        bundle.putBoolean("isPostFurnitureData", state.postFurnitureData);
        instanceState.putBundle(controller.instanceKey("CatalogParametricController_PARAMETRIC_KEY"), bundle);
    }

    public final void restoreState(Bundle instanceState) {
        if (instanceState != null) {
            Bundle bundle = instanceState.getBundle(controller.instanceKey("CatalogParametricController_PARAMETRIC_KEY"));
            ParametricState parametricState = state;
            if (bundle != null) {
                // putAll merges rather than clears, so map entries already present and not in the
                // bundle survive the restore.
                parametricState.dimensions.putAll((HashMap)bundle.getSerializable("bigdecimals"));
                parametricState.quantities.putAll((HashMap)bundle.getSerializable("integers"));
                // Falls back to false when the flag was never written.
                parametricState.postFurnitureData = bundle.getBoolean("isPostFurnitureData", false);
            }
        }
    }

    @Override
    public final ParametricState getState() {
        return this.state;
    }

    @Override
    public final void onItemCountRequested(NavigationState newState) {
        // Events that arrive while detached or while the activity is stopped are dropped, not
        // queued.
        if (this.controller.isAttached() && !this.controller.activity.isStopped()) {
            this.controller.screen.navigation.show(new NavigationState(newState, NavigationState.DisplayMode.PARAMETRIC_ITEM_COUNT), false);
        }
    }

    @Override
    public final void onEndAction(NavigationState state) {
        if (this.controller.isAttached() && !this.controller.activity.isStopped()) {
            // Each supported action either uses the state's configuration or builds a
            // DIRECT_CHILDREN navigation state from it. Any other action raises
            // IllegalArgumentException even though the attachment guard passed.
            switch (state.action.get()) {
                case ADD_TO_CART: {
                    this.controller.addToCart(((Configuration)state.getConfiguration().get()).furniture(), true);
                    break;
                }
                case DISPLAY_CATEGORY: {
                    this.controller.screen.navigation.show(new NavigationState(state, NavigationState.DisplayMode.DIRECT_CHILDREN), false);
                    break;
                }
                case VISUALIZE: {
                    this.controller.visualize(((Configuration)state.getConfiguration().get()).furniture(), true);
                    break;
                }
                default: {
                    throw new IllegalArgumentException("Unsuported parametric end action : " + String.valueOf(state.action.get()));
                }
            }
        }
    }
}
