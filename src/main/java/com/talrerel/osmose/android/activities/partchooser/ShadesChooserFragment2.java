package com.talrerel.osmose.android.activities.partchooser;

import android.os.Bundle;

import com.talrerel.osmose.android.carrion.R;
import com.talrerel.osmose.android.navigation.SectionItem;

/**
 * Shares its chooser type with ShadesChooserFragment, so both resolve to the same screen type.
 */
public final class ShadesChooserFragment2 extends PartChooserFragment2 {

    /**
     * Creates a new instance of the fragment that lists shades.
     *
     * @param item Menu entry to create and display a fragment for.
     * @return an {@link ShadesChooserFragment2} instance.
     */
    public static ShadesChooserFragment2 newInstance(final SectionItem item) {
        final ShadesChooserFragment2 fragment = new ShadesChooserFragment2();
        final Bundle bundle = new Bundle();
        // The framework keeps fragment arguments across recreation, so the section item travels in
        // the bundle.
        bundle.putSerializable("CHOOSER_NAVIGATION_ITEM_KEY", item);
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * A public no-argument constructor is needed because the framework recreates fragments through
     * it.
     */
    public ShadesChooserFragment2() {
        super(ShadesChooserFragment.SCREEN_TYPE);
    }

    @Override
    protected final String getTitle() {
        // The title doubles as the empty-list message.
        return getString(R.string.no_shade);
    }

    @Override
    protected final int getColumnCount() {
        return getContext()
                .getResources()
                .getInteger(R.integer.part_chooser_shades_recyclers_columns);
    }
}
