/*
 * Reports changes to a list of CartItem entries with their position, giving items and their
 * content separate insert and remove events, plus move and update.
 */
package com.talrerel.osmose.android.callbacks;

import com.talrerel.osmose.android.navigation.cartprocess.items.CartItem;

public interface ItemPositionListener
{
	void onItemInserted(CartItem item, int position);
    void onContentInserted(CartItem content, int position);
	void onItemRemoved(CartItem item, int position);
    void onContentRemoved(CartItem content, int position);
	void onItemMoved(CartItem item, int position);
	void onItemUpdated(CartItem item, int position);
}
