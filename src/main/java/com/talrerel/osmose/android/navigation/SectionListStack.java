/*
 * Maps the content type of each SectionItem to a themes chooser or themes section-list fragment.
 * Tags come from SectionNavigationStack, and caching, back navigation and fragment transactions
 * from FragmentStack, so this class only decides which fragment to build.
 */
package com.talrerel.osmose.android.navigation;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.talrerel.osmose.android.activities.fragments.partchooser.ChooserFragment;
import com.talrerel.osmose.android.activities.partchooser.ThemesChooserFragment2;
import com.talrerel.osmose.android.activities.fragments.partchooser.ThemesSectionListFragment;
import com.talrerel.osmose.android.contracts.content.ContentListener;
import com.talrerel.osmose.android.ui.screen.ScreenFragment.ScreenType;

/** Navigation stack backing data for themes browsing. */
public final class SectionListStack extends SectionNavigationStack {

  public SectionListStack(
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
    // Both item modes share the themes chooser, which receives the whole item with its optional
    // section; SECTION_LIST opens the themes section list.
    switch (item.contentType) {
      case ALL_ITEMS_WITH_SECTIONS:
      case ITEMS_OF_SECTION:
        screen = ThemesChooserFragment2.newInstance(item);
        break;
      case SECTION_LIST:
        screen = ThemesSectionListFragment.newInstance(item);
        break;
      // Every SectionContentType value has a case above, so this throws only if the enum gains a
      // value without one here.
      default:
        throw new IllegalArgumentException("Unsupported content type : " + item.contentType);
    }
    return screen;
  }
}
