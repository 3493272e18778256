package com.talrerel.osmose.visualization.gdxengine.furniture.scenery;

import com.badlogic.gdx.graphics.Color;
import com.talrerel.osmose.visualization.gdxengine.furniture.Furniture2;
import com.talrerel.osmose.visualization.gdxengine.furniture.Highlight;
import com.talrerel.osmose.visualization.gdxengine.furniture.scene.Item;

/**
 * A niche of a cupboard: a furniture part whose markers turn with the cupboard's root.
 */
public class CupboardNiche extends Furniture2 {
  /** The niche's outline, shown while niches are. */
  public final Highlight frame;

  public CupboardNiche(final Item item, final long furnitureId) {
    super(item, furnitureId);
    frame = new Highlight(getLocalBounds(), Color.WHITE);
    add(frame);
  }
}
