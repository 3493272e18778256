package com.talrerel.osmose.core.model.objects.runtime;

import com.talrerel.osmose.core.model.objects.server.Theme;

/**
 * The dressing theme of a configuration and the shades it put on the zones.
 */
public class ThemeInstance extends BaseThemeInstance<Theme> {
  public ThemeInstance(Configuration configuration) {
    super(configuration);
  }

  @Override
  public final boolean hasThemeWithPrice() {
    return theme().isPresent() && theme().get().useThemePrice();
  }
}
