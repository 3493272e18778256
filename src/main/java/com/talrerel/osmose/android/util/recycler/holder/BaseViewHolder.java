package com.talrerel.osmose.android.util.recycler.holder;

import android.view.View;

import eu.davidea.flexibleadapter.FlexibleAdapter;
import eu.davidea.viewholders.FlexibleViewHolder;

/**
 * The app's view holder of FlexibleAdapter rows.
 */
public class BaseViewHolder extends FlexibleViewHolder {

    public BaseViewHolder(final View view, final FlexibleAdapter adapter) {
        super(view, adapter);
    }

    /** A header row takes no click. */
    public BaseViewHolder(final View view, final FlexibleAdapter adapter, final boolean header) {
        super(view, adapter);
        if (header) {
            view.setOnClickListener(null);
            view.setClickable(false);
        }
    }
}
