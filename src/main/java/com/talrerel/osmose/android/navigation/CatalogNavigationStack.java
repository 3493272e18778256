/*
 * Turns NavigationState entries into catalog screens for FragmentStack. tagFor names each state's
 * fragment, and that name is both the cache key and the transaction tag; createFragment runs only
 * when show finds no cached fragment under it. The fragment kind follows the state's contentType,
 * and for OTHER its displayMode, and every screen receives the stack's ScreenType.
 */
package com.talrerel.osmose.android.navigation;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.talrerel.osmose.android.activities.screenshotator.BaseCatalogFragment;
import com.talrerel.osmose.android.activities.fragments.CatalogsFragment;
import com.talrerel.osmose.android.activities.catalog.CatalogFurnitureFragment;
import com.talrerel.osmose.android.activities.catalog.CategoryListFragment;
import com.talrerel.osmose.android.activities.fragments.catalog.ParametricDimensionsFragment;
import com.talrerel.osmose.android.activities.fragments.catalog.ParametricItemCountFragment;
import com.talrerel.osmose.android.activities.furnituredescription.FurnitureDescriptionFragment;
import com.talrerel.osmose.android.contracts.content.ContentListener;
import com.talrerel.osmose.android.ui.screen.ScreenFragment.ScreenType;

/** Navigation stack backing data for main navigation. */
public final class CatalogNavigationStack extends FragmentStack<NavigationState> {

  /**
   * Builds NavigationFragmentTag_<category id>_<display mode>_<screen type>, so a category with id
   * 42 in DIRECT_CHILDREN mode gives NavigationFragmentTag_42_DIRECT_CHILDREN_ followed by the
   * ScreenType name. Catalog, company and configuration are not part of the tag, so states
   * differing only in them share one cached fragment.
   */
  @Override
  public final String tagFor(final NavigationState item) {
    final StringBuilder container = new StringBuilder("NavigationFragmentTag_");

    // When category.isPresent() is false, -1 stands in for the id, so it matches a category whose id is
    // -1.
    if (item.category.isPresent()) container.append(item.category.get().id());
    else container.append(-1L);

    container
      .append("_")
      .append(item.displayMode.name())
      .append("_")
      .append(fragmentFactory.name());

    return container.toString();
  }

  /**
   * The bundle may carry a saved stack under HIERARCHY_KEY, which FragmentStack restores; layoutId
   * is the container each shown fragment replaces.
   */
  public CatalogNavigationStack(
    final Bundle bundle,
    final int layoutId,
    final ContentListener contentListener,
    final FragmentManagerProvider fragmentManagerProvider,
    final ScreenType fragmentFactory
  ) {
    super(bundle, layoutId, contentListener, fragmentManagerProvider, fragmentFactory);
  }

  @Override
  final Fragment createFragment(final NavigationState item) {
    final BaseCatalogFragment screen;
    switch (item.contentType) {
      case CATALOGS:
        screen = CatalogsFragment.newInstance(fragmentFactory);
        break;
      case CATEGORIES:
      case MAIN_CATEGORIES:
        screen = CategoryListFragment.newInstance(item, fragmentFactory);
        break;
      case CONFIGURATION:
        screen = FurnitureDescriptionFragment.newInstance(item, fragmentFactory);
        break;
      case FURNITURES:
        screen = CatalogFurnitureFragment.newInstance(item, fragmentFactory);
        break;
      case OTHER:
        // The NavigationState constructor sets OTHER only for the two parametric display modes, so
        // the mode picks between the two parametric screens.
        switch (item.displayMode) {
          case PARAMETRIC_DIMENSIONS:
            screen = ParametricDimensionsFragment.newInstance(item, fragmentFactory);
            break;
          case PARAMETRIC_ITEM_COUNT:
            screen = ParametricItemCountFragment.newInstance(item, fragmentFactory);
            break;
          default:
            throw new IllegalArgumentException(
              "Unsupported display mode : " + item.displayMode
            );
        }
        break;
      default:
        // All six DisplayContent values have a case above, so this is reached only if the enum
        // gains a value without one here.
        throw new IllegalArgumentException("Unsupported content type : " + item.contentType);
    }
    return screen;
  }
}
