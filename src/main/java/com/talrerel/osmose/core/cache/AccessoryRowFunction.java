/*
 * Maps each database row to a result through a Guava Function. The repository, configuration and
 * temporary theme data are fixed by create, and apply passes them with the row to
 * ThemeRepository.readAccessoryItem.
 */
package com.talrerel.osmose.core.cache;

import com.google.common.base.Function;
import com.talrerel.osmose.core.data.QueryResult;
import com.talrerel.osmose.core.model.objects.runtime.Configuration;
import com.talrerel.osmose.core.model.objects.server.Theme;

final class AccessoryRowFunction implements Function {
  private final ThemeRepository loader;
  private final Configuration configuration;
  /**
   * The same instance is handed to every apply call, so all rows read through this function share
   * it.
   */
  private final Theme.ThemeTempData themeData;

  private AccessoryRowFunction(
      final ThemeRepository loader,
      final Configuration configuration,
      final Theme.ThemeTempData themeData) {
    this.loader = loader;
    this.configuration = configuration;
    this.themeData = themeData;
  }

  public static Function create(
      final ThemeRepository loader,
      final Configuration configuration,
      final Theme.ThemeTempData themeData) {
    return new AccessoryRowFunction(loader, configuration, themeData);
  }

  @Override
  public Object apply(final Object input) {
    // The input must be a QueryResult; any other object makes the cast throw ClassCastException.
    return ThemeRepository.readAccessoryItem(
        loader, configuration, themeData, (QueryResult) input);
  }
}
