/*
 * Theme link whose fifth BaseThemeLinks constructor argument is fixed to false; every other
 * argument passes through unchanged.
 */
package com.talrerel.osmose.core.model.objects.server;

import java.util.List;

public class ThemeLink extends BaseThemeLinks {

  public ThemeLink(
      long id,
      long linkId,
      long targetId,
      long accessoryId,
      String tag,
      List<String> indoorOutdoorAuthorizations) {
    super(id, linkId, targetId, accessoryId, false, tag, indoorOutdoorAuthorizations);
  }
}
