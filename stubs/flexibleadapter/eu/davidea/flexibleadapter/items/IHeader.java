/*
 * Stand-in for FlexibleAdapter's IHeader (eu.davidea:flexible-adapter), on the support RecyclerView:
 * see IFlexible.
 */
package eu.davidea.flexibleadapter.items;

import android.support.v7.widget.RecyclerView;

/**
 * A section header item.
 */
public interface IHeader<VH extends RecyclerView.ViewHolder> extends IFlexible<VH> {
}
