package com.talrerel.osmose.android.callbacks;

import com.talrerel.osmose.android.navigation.cart.items.CartContent;
import com.talrerel.osmose.android.navigation.cart.items.CartItem;

/**
 * Reports cart list changes along with the position each change affects.
 */
public interface ItemPositionListener
{
	/**
	 * Items and contents each have their own insert and remove callbacks.
	 */
	void onItemInserted(CartItem item, int position);
    void onContentInserted(CartContent content, int position);
	void onItemRemoved(CartItem item, int position);
    void onContentRemoved(CartContent content, int position);
	void onItemMoved(CartItem item, int position);
	void onItemUpdated(CartItem item, int position);
}
