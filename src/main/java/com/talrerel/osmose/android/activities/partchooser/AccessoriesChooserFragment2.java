package com.talrerel.osmose.android.activities.partchooser;

import android.os.Bundle;

import com.talrerel.osmose.android.carrion.R;
import com.talrerel.osmose.android.navigation.SectionItem;
import com.talrerel.osmose.android.util.ProjectOpener;

/**
 * Shares its chooser type with AccessoriesChooserFragment, so both resolve to the same screen
 * type.
 */
public final class AccessoriesChooserFragment2 extends PartChooserFragment2 {

    /**
     * Creates a new instance of the fragment that lists accessories.
     *
     * @param item Menu entry to create and display a fragment for.
     * @return an {@link AccessoriesChooserFragment2} instance.
     */
    public static AccessoriesChooserFragment2 newInstance(final SectionItem item) {
        final AccessoriesChooserFragment2 fragment = new AccessoriesChooserFragment2();
        final Bundle bundle = new Bundle();
        // The framework keeps fragment arguments across recreation, so the section item travels in
        // the bundle rather than in a field.
        bundle.putSerializable("CHOOSER_NAVIGATION_ITEM_KEY", item);
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * A public no-argument constructor is needed because the framework recreates fragments through
     * it.
     */
    public AccessoriesChooserFragment2() {
        super(AccessoriesChooserFragment.SCREEN_TYPE);
    }

    @Override
    protected final String getTitle() {
        // The title is also shown as the empty-list message, which is why this is the no-accessory
        // string.
        return ProjectOpener.getString(getContext(), ProjectOpener.StringKey.NO_ACCESSORY);
    }

    @Override
    protected final int getColumnCount() {
        return getContext()
                .getResources()
                .getInteger(R.integer.part_chooser_accessories_recyclers_columns);
    }
}
