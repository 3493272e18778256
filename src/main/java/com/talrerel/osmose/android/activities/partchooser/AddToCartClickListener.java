/*
 * Stateless click handler that reports an add-to-cart action to the configuration service. One
 * shared instance serves every button it is set on, and the clicked view is ignored.
 */
package com.talrerel.osmose.android.activities.partchooser;

import android.view.View;

import com.talrerel.osmose.core.analytics.ApplicationController;
import com.talrerel.osmose.core.app.listeners.ActionSource;

final class AddToCartClickListener implements View.OnClickListener {

    private static final AddToCartClickListener INSTANCE = new AddToCartClickListener();

    private AddToCartClickListener() {
    }

    public static View.OnClickListener getInstance() {
        return INSTANCE;
    }

    @Override
    public final void onClick(final View v) {
        ApplicationController.getConfigurationService().onAction(ActionSource.ActionType.ADD_TO_CART);
    }

}
