package com.talrerel.osmose.visualization.gdxengine.picking.mesh;

import com.badlogic.gdx.graphics.Color;

/**
 * Mesh parts of a model grouped by the colour region they belong to.
 */
public final class MeshGroup {
  private MeshGroup() {}

  /** A coloured region: its name and colour. */
  public static final class Region {
    public final String name;
    public final Color color;

    public Region(final String name, final Color color) {
      this.name = name;
      this.color = color;
    }
  }
}
