package com.talrerel.osmose.visualization.gdxengine.furniture.scenery;

import com.talrerel.osmose.visualization.gdxengine.furniture.Furniture2;
import com.talrerel.osmose.visualization.gdxengine.furniture.scene.Item;

/**
 * A niche of a cupboard: a furniture part whose markers turn with the cupboard's root.
 */
public class CupboardNiche extends Furniture2 {
  public CupboardNiche(final Item item, final long furnitureId) {
    super(item, furnitureId);
  }
}
