package com.talrerel.osmose.visualization.gdxengine.furniture.niches;

import com.talrerel.osmose.visualization.gdxengine.furniture.Furniture2;
import com.talrerel.osmose.visualization.gdxengine.furniture.scene.Item;

/**
 * A section of a cupboard: a furniture part whose markers turn with the cupboard's root.
 */
public class CupboardSection extends Furniture2 {
  public CupboardSection(final Item item, final long furnitureId) {
    super(item, furnitureId);
  }
}
