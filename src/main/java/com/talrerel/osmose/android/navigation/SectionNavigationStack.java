/*
 * Gives the three section stacks a shared fragment tag scheme, leaving only createFragment to each
 * subclass; the constructor hands everything to FragmentStack unchanged.
 */
package com.talrerel.osmose.android.navigation;

import android.os.Bundle;

import com.talrerel.osmose.android.contracts.content.ContentListener;
import com.talrerel.osmose.android.ui.screen.ScreenFragment.ScreenType;

/** Superclass for section model stacks. */
public abstract class SectionNavigationStack extends FragmentStack<SectionItem> {

  /**
   * Builds NavigationFragmentTag_<content type>_<screen type>_<section hashCode>, or ends with
   * _nosection when no section is set, so sections are told apart in the fragment cache only by
   * their hashCode.
   */
  @Override
  public String tagFor(final SectionItem item) {
    final StringBuilder container = new StringBuilder("NavigationFragmentTag_");
    container.append(item.contentType.name()).append("_").append(fragmentFactory.name());
    container
      .append("_")
      .append(item.section.isPresent() ? item.section.get().hashCode() : "nosection");

    return container.toString();
  }

  SectionNavigationStack(final Bundle bundle, final int layoutId, final ContentListener contentListener, final FragmentManagerProvider fragmentManagerProvider, final ScreenType fragmentFactory) {
    super(bundle, layoutId, contentListener, fragmentManagerProvider, fragmentFactory);
  }
}
