/*
 * Walks a furniture tree and keeps the first furniture with the requested id that has a slot named
 * like the anchor type (case ignored) and accepting the compatibility. Once one is found, every
 * later visit returns at once, so furniture and slot stay null until the first match and then
 * never change.
 */
package com.talrerel.osmose.visualization.gdxengine.util.visitors;

import com.talrerel.core.model.furniture.Compatibility;
import com.talrerel.core.model.furniture.Slot;
import com.talrerel.osmose.visualization.gdxengine.furniture.Furniture2;
import com.talrerel.osmose.visualization.gdxengine.util.RenderContext2;

/**
 * Finds, in a furniture tree, the furniture of the given id with a slot of the given name that
 * takes the accessory's compatibility; the first match is kept.
 */
public final class AccessoryLookup extends RenderContext2 {
  private final String anchorType;
  private final long furnitureId;
  private final Compatibility compatibility;
  public Furniture2 furniture;
  public Slot slot;

  public AccessoryLookup(final String anchorType, final long furnitureId, final Compatibility compatibility) {
    this.anchorType = anchorType;
    this.furnitureId = furnitureId;
    this.compatibility = compatibility;
  }

  @Override
  public void visit(final Furniture2 candidate) {
    // A furnitureId of -1 lets any furniture match; furniture without config or slots is skipped.
    if (furniture != null || candidate.config == null || candidate.config.slots == null
        || (furnitureId != -1L && candidate.getFurnitureId() != furnitureId)) {
      return;
    }
    for (final Slot s : candidate.config.slots) {
      if (s.name != null && s.name.equalsIgnoreCase(anchorType) && accepts(s)) {
        furniture = candidate;
        slot = s;
        return;
      }
    }
  }

  /**
   * Accepts when either side has no compatibility; otherwise one shared type is enough, e.g.
   * accessory types {a, b} and slot types {b}.
   */
  private boolean accepts(final Slot s) {
    if (compatibility == null || s.compatibility == null) {
      return true;
    }
    for (final String type : compatibility.types) {
      if (s.compatibility.types.contains(type, false)) {
        return true;
      }
    }
    return false;
  }
}
