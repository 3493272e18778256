package com.talrerel.osmose.android.navigation.cartprocess.items;

/**
 * A row of the cart (an item, or a content grouping items), as the cart's listeners and recap
 * view hand them on.
 */
public interface CartItem {
}
