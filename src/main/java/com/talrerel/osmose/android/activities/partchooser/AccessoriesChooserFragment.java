/*
 * Makes the accessories variant of the part chooser. It ties the base chooser to the
 * CHOOSER_ACCESSORIES screen type and supplies its container id, help color and help text. Unlike
 * the shades and themes choosers, it reports a search button.
 */
package com.talrerel.osmose.android.activities.partchooser;

import com.talrerel.osmose.android.carrion.R;
import com.talrerel.osmose.android.ui.screen.ScreenFragment;
import com.talrerel.osmose.android.util.ProjectOpener;

public final class AccessoriesChooserFragment extends PartChooserFragment {
  public static final ScreenFragment.ScreenType SCREEN_TYPE =
      ScreenFragment.ScreenType.CHOOSER_ACCESSORIES;

  public AccessoriesChooserFragment() {
    super(SCREEN_TYPE);
  }

  public static AccessoriesChooserFragment newInstance() {
    return new AccessoriesChooserFragment();
  }

  @Override
  protected final boolean hasSearchButton() {
    // With true, the base refresh opens ALL_ITEMS_WITH_SECTIONS however many part pairs there are,
    // and never falls back to the section list.
    return true;
  }

  @Override
  protected final int getContainerId() {
    return R.id.chooser_container_accessories;
  }

  @Override
  protected final int getHelpBackgroundColor() {
    return R.color.button_chooser_accessories_background_help;
  }

  @Override
  protected final String getHelpText() {
    return ProjectOpener.getString(getContext(), ProjectOpener.StringKey.ACCESSORIES_HELP);
  }
}
