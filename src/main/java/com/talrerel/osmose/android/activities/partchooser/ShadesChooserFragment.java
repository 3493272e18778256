/*
 * Makes the shades variant of the part chooser. It ties the base chooser to the CHOOSER_SHADES
 * screen type and gives its container id and help color. It reports no search button, so refresh
 * can fall back to the section list.
 */
package com.talrerel.osmose.android.activities.partchooser;

import com.talrerel.osmose.android.carrion.R;
import com.talrerel.osmose.android.ui.screen.ScreenFragment;

public final class ShadesChooserFragment extends PartChooserFragment {
  public static final ScreenFragment.ScreenType SCREEN_TYPE =
      ScreenFragment.ScreenType.CHOOSER_SHADES;

  public ShadesChooserFragment() {
    super(SCREEN_TYPE);
  }

  public static ShadesChooserFragment newInstance() {
    return new ShadesChooserFragment();
  }

  @Override
  protected final boolean hasSearchButton() {
    return false;
  }

  @Override
  protected final int getContainerId() {
    return R.id.chooser_container_shades;
  }

  @Override
  protected final int getHelpBackgroundColor() {
    return R.color.button_chooser_shades_background_help;
  }

  @Override
  protected final String getHelpText() {
    // Passed to LoadingOverlay.create as the overlay label when the base chooser binds its views.
    return getString(R.string.no_shade_loading);
  }
}
