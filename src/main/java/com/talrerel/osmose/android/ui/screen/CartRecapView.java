/*
 * Declares the cart recap screen. It joins the screen callbacks and item position callbacks, and
 * adds item change and removal by primary key, the selected items, a price refresh and a total,
 * submit, reset and the search action for a DisplayMode.
 */
package com.talrerel.osmose.android.ui.screen;

import com.talrerel.osmose.android.activities.screenshotator.BaseCatalogFragment;
import com.talrerel.osmose.android.navigation.cartprocess.items.CartItem;
import com.talrerel.osmose.android.callbacks.ItemPositionListener;

import java.math.BigDecimal;
import java.util.List;

public interface CartRecapView extends ScreenFragment, ItemPositionListener {
    void setSearchAction(BaseCatalogFragment.DisplayMode mode);

    void onItemChanged(Object primaryKey);

    void onItemRemoved(Object primaryKey);

    List<CartItem> getSelectedItems();

    void refreshPrices();

    void onSubmit();

    BigDecimal getTotalPrice();

    void onReset();
}
