package com.talrerel.osmose.android.activities.partchooser;

import android.os.Bundle;

import com.talrerel.osmose.android.carrion.R;
import com.talrerel.osmose.android.navigation.SectionItem;

/**
 * Shares its chooser type with ThemesChooserFragment, so both resolve to the same screen type.
 */
public final class ThemesChooserFragment2 extends PartChooserFragment2 {

    /**
     * Creates a new instance of the fragment that lists themes.
     *
     * @param item Menu entry to create and display a fragment for.
     * @return an {@link ThemesChooserFragment2} instance.
     */
    public static ThemesChooserFragment2 newInstance(final SectionItem item) {
        final ThemesChooserFragment2 fragment = new ThemesChooserFragment2();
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
    public ThemesChooserFragment2() {
        super(ThemesChooserFragment.SCREEN_TYPE);
    }

    @Override
    protected final String getTitle() {
        // The title doubles as the empty-list message.
        return getString(R.string.no_theme);
    }

    @Override
    protected final int getColumnCount() {
        return getContext()
                .getResources()
                .getInteger(R.integer.part_chooser_themes_recyclers_columns);
    }
}
