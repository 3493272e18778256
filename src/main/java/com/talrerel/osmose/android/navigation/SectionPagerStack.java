/*
 * Maps the content type of each SectionItem to a shades chooser or shades section-list fragment.
 * It inherits its tag scheme from SectionNavigationStack and its stack handling, fragment cache
 * and transactions from FragmentStack.
 */
package com.talrerel.osmose.android.navigation;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.talrerel.osmose.android.activities.fragments.partchooser.ChooserFragment;
import com.talrerel.osmose.android.activities.partchooser.ShadesChooserFragment2;
import com.talrerel.osmose.android.activities.fragments.partchooser.ShadesSectionListFragment;
import com.talrerel.osmose.android.contracts.content.ContentListener;
import com.talrerel.osmose.android.ui.screen.ScreenFragment.ScreenType;

/** Navigation stack backing data for parts browsing. */
public final class SectionPagerStack extends SectionNavigationStack {

  public SectionPagerStack(
    final Bundle bundle,
    final int layoutId,
    final ContentListener<SectionItem> contentListener,
    final FragmentManagerProvider fragmentManagerProvider,
      final ScreenType fragmentFactory
  ) {
    super(bundle, layoutId, contentListener, fragmentManagerProvider, fragmentFactory);
  }

  @Override
  final Fragment createFragment(final SectionItem item) {
    final ChooserFragment screen;
    // The two item modes share the shades chooser, which gets the item with its optional section;
    // SECTION_LIST opens the shades section list.
    switch (item.contentType) {
      case ALL_ITEMS_WITH_SECTIONS:
      case ITEMS_OF_SECTION:
        screen = ShadesChooserFragment2.newInstance(item);
        break;
      case SECTION_LIST:
        screen = ShadesSectionListFragment.newInstance(item);
        break;
      // All SectionContentType values are handled above, so this is reached only for a value added
      // to the enum without a case here.
      default:
        throw new IllegalArgumentException("Unsupported content type : " + item.contentType);
    }
    return screen;
  }
}
