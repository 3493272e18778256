/*
 * Turns the items of a project recap view for one configuration into a flat, position-ordered list
 * for the cart recap, where each entry either wraps a view item or is an empty spacer. buildRecap
 * walks the sorted view items, gives out increasing positions, puts a spacer before each header
 * and each piece of furniture, and closes the list with a trailing spacer. compareTo orders
 * entries by position alone.
 */
package com.talrerel.osmose.android.navigation;

import com.google.common.collect.Lists;
import com.talrerel.osmose.core.model.objects.runtime.Configuration;
import com.talrerel.osmose.core.model.objects.runtime.Project;
import com.talrerel.osmose.core.model.objects.runtime.views.configuration._ConfigurationViewItem;
import com.talrerel.osmose.core.model.objects.runtime.views.project.ProjectRecapView;

import java.io.Serializable;
import java.util.Collections;
import java.util.List;

/**
 * Represent a {@link com.talrerel.osmose.core.model.objects.runtime.views.configuration._ConfigurationViewItem} in Cart's recap.
 */
public class CartRecapItem implements Serializable, Comparable {

    /**
     * Slot in the recap; buildRecap gives each entry its own value, increasing in list order.
     */
    private final int position;
    public final RecapItemKind kind;
    /**
     * Null for EMPTY spacers; only the CART_ITEM constructor sets it.
     */
    public _ConfigurationViewItem item;

    /**
     * @see Comparable#compareTo(Object)
     */
    public int compareTo(Object another) {
        // A non-CartRecapItem argument throws ClassCastException; kind and item play no part in
        // the order.
        CartRecapItem item = (CartRecapItem) another;
        if (this.position < item.position) {
            return -1;
        } else if (this.position == item.position) {
            return 0;
        } else {
            return 1;
        }
    }

    /**
     * Builds the sorted recap of a configuration in a project. Headers and furniture are preceded
     * by an empty item, and an empty item ends the list.
     */
    public static List<CartRecapItem> buildRecap(Configuration configuration, Project project) {
        ProjectRecapView projectRecapView = new ProjectRecapView(configuration, project);
        List<_ConfigurationViewItem> cartItems = projectRecapView.getItems();
        List<CartRecapItem> recapItems = Lists.newArrayList();
        // Sorts the list returned by getItems in place by the view items' natural order, so
        // headers come before their children and spacers land where they belong.
        Collections.sort(cartItems);

        int i;
        // i is the last position handed out and count indexes cartItems; each pass adds one to i,
        // and spacers add one more.
        int count = i = 0;
        while (count < cartItems.size()) {
            i++;
            switch (cartItems.get(count).getType()) {
                // Example for sorted [SHADE_HEADER, SHADE, FURNITURE]: spacer 1, header 2, shade
                // 3, spacer 4, furniture 5, then the closing spacer at 6.
                case SHADE_HEADER:
                    recapItems.add(new CartRecapItem(i, RecapItemKind.EMPTY));
                    i++;
                    // falls through to add the header itself
                case SHADE: {
                    recapItems.add(new CartRecapItem(i, cartItems.get(count)));
                    break;
                }
                case ACCESSORY_HEADER:
                    recapItems.add(new CartRecapItem(i, RecapItemKind.EMPTY));
                    i++;
                    // falls through to add the header itself
                case ACCESSORY: {
                    recapItems.add(new CartRecapItem(i, cartItems.get(count)));
                    break;
                }
                // Furniture gets its own spacer even though it is not a header.
                case FURNITURE: {
                    recapItems.add(new CartRecapItem(i, RecapItemKind.EMPTY));
                    i++;
                    recapItems.add(new CartRecapItem(i, cartItems.get(count)));
                    break;
                }
                // Any type outside these five stops the whole build with IllegalArgumentException.
                default:
                    throw new IllegalArgumentException("Unknown cart item type");
            }
            count++;
        }
        // With no view items, i stays 0 and the list holds only this spacer, at position 1.
        recapItems.add(new CartRecapItem(i + 1, RecapItemKind.EMPTY));

        // Positions were already handed out in increasing order, so this sort keeps the order
        // built above.
        Collections.sort(recapItems);
        return recapItems;
    }

    private CartRecapItem(int position, RecapItemKind kind) {
        this.position = position;
        this.kind = kind;
    }

    /**
     * Reuses the kind-only constructor so that every wrapped item is marked CART_ITEM.
     */
    private CartRecapItem(int position, _ConfigurationViewItem item) {
        this(position, RecapItemKind.CART_ITEM);
        this.item = item;
    }

    @Override public boolean equals(Object other) {
        if (other == null || other.getClass() != CartRecapItem.class) return false;

        CartRecapItem otherCartItem = (CartRecapItem) other;
        // Unlike compareTo, equality also needs the same kind and an equal item, where two null
        // items count as equal.
        return kind.equals(otherCartItem.kind)
                && this.position == otherCartItem.position
                && (item == null ? otherCartItem.item == null : item.equals(otherCartItem.item));
    }

    /**
     * Hashes the same three fields that equals compares.
     */
    @Override public int hashCode() {
        int result;
        result = kind.hashCode();
        result = 31 * result + position;
        result = 31 * result + (item == null ? 0 : item.hashCode());
        return result;
    }

    /**
     * Kind of item.
     *
     * @see RecapItemKind#CART_ITEM
     * @see RecapItemKind#EMPTY
     */
    public enum RecapItemKind {CART_ITEM, EMPTY}
}
