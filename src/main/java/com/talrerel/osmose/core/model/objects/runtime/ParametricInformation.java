/*
 * Holds the dimensions chosen for a parametric furniture and derives from them each door panel's
 * width and the anchor suffixes, one per panel. Equality and hashing cover depth, height, width
 * and the panel count, leaving out the derived width.
 */
package com.talrerel.osmose.core.model.objects.runtime;

import com.talrerel.osmose.core.util.Comparisons;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The dimensions chosen for a parametric furniture, and its number of door panels.
 */
public final class ParametricInformation implements Serializable {

  public final float depth;
  public final float height;
  public final float width;
  public final int doorPanelCount;
  /** The width shared by each door panel. */
  public final float individualDoorWidth;

  public ParametricInformation(final float depth, final float height, final float width, final int doorPanelCount) {
    this.depth = depth;
    this.height = height;
    this.width = width;
    this.doorPanelCount = doorPanelCount;
    // A count of zero or less keeps the full width and avoids dividing by zero; a width of 120
    // over 3 panels gives 40.
    this.individualDoorWidth = doorPanelCount > 0 ? width / doorPanelCount : width;
  }

  /** The suffixes of the incremental anchors, one per door panel: "_1", "_2", ... */
  public List<String> suffixesForTargets() {
    final List<String> suffixes = new ArrayList<>(doorPanelCount);
    // Three panels give "_1", "_2", "_3"; a count of zero or less gives an empty list.
    for (int panel = 1; panel <= doorPanelCount; panel++) {
      suffixes.add("_" + panel);
    }
    return suffixes;
  }

  @Override
  public boolean equals(final Object other) {
    if (!(other instanceof ParametricInformation)) {
      return false;
    }
    final ParametricInformation that = (ParametricInformation) other;
    // Float.compare, unlike ==, treats NaN as equal to itself and tells 0.0 from -0.0.
    return Float.compare(depth, that.depth) == 0
        && Float.compare(height, that.height) == 0
        && Float.compare(width, that.width) == 0
        && doorPanelCount == that.doorPanelCount;
  }

  @Override
  public int hashCode() {
    return Comparisons.hash(Comparisons.hash(Comparisons.hash(Comparisons.hash(0, depth), height), width), doorPanelCount);
  }
}
