/*
 * Home slide of type TREND that registers as a trend fileable under its own id. It carries a list
 * of photo points of information.
 */
package com.talrerel.osmose.core.model.objects.server;

import com.talrerel.osmose.core.model.enums.documents.FileableType;
import com.talrerel.osmose.core.model.enums.home_slides.HomeSlideType;
import com.talrerel.osmose.core.util.Pair;

import java.util.List;

public class Trend extends HomeSlide {

  @Override
  public HomeSlideType getType() {
    return HomeSlideType.TREND;
  }

  @Override
  public Pair<FileableType, Long> getFileableInfo() {
    return new Pair<>(FileableType.FILEABLE_TYPE_TREND, this.id());
  }

  public List<PhotoPointOfInformation> getPois() {
    return trendPois;
  }

  public Trend(final long id, final long themeId, final List<PhotoPointOfInformation> trendPois) {
    super(id, themeId);
    // The list reference is stored as given, so later edits by the caller are visible through
    // getPois.
    this.trendPois = trendPois;
  }

  private final List<PhotoPointOfInformation> trendPois;
}
