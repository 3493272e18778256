/*
 * Stand-in for FlexibleAdapter's IFlexible (eu.davidea:flexible-adapter). The served 5.1.0 is built on
 * AndroidX RecyclerView, which the app's support-library RecyclerViews can't hold; this small replacement
 * on android.support.v7.widget.RecyclerView keeps only the members the app calls.
 */
package eu.davidea.flexibleadapter.items;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import eu.davidea.flexibleadapter.FlexibleAdapter;

import java.util.List;

/**
 * An item of a FlexibleAdapter: its layout is its view type, and it creates and binds its view holder.
 */
public interface IFlexible<VH extends RecyclerView.ViewHolder> {

    int getLayoutRes();

    VH createViewHolder(FlexibleAdapter adapter, LayoutInflater inflater, ViewGroup parent);

    void bindViewHolder(FlexibleAdapter adapter, VH holder, int position, List payloads);
}
