/*
 * Makes the themes variant of the part chooser. It ties the base chooser to the CHOOSER_THEMES
 * screen type and gives its container id and help color. It reports no search button, so refresh
 * can fall back to the section list.
 */
package com.talrerel.osmose.android.activities.partchooser;

import com.talrerel.osmose.android.carrion.R;
import com.talrerel.osmose.android.ui.screen.ScreenFragment;

public final class ThemesChooserFragment extends PartChooserFragment {
  public static final ScreenFragment.ScreenType SCREEN_TYPE =
      ScreenFragment.ScreenType.CHOOSER_THEMES;

  public ThemesChooserFragment() {
    super(SCREEN_TYPE);
  }

  public static ThemesChooserFragment newInstance() {
    return new ThemesChooserFragment();
  }

  @Override
  protected final boolean hasSearchButton() {
    return false;
  }

  @Override
  protected final int getContainerId() {
    return R.id.chooser_container_themes;
  }

  @Override
  protected final int getHelpBackgroundColor() {
    return R.color.button_chooser_themes_background_help;
  }

  @Override
  protected final String getHelpText() {
    // Passed to LoadingOverlay.create as the overlay label when the base chooser binds its views.
    return getString(R.string.no_theme_loading);
  }
}
