/*
 * Builds one flat rectangle model in the XZ plane, centred on the origin with its normal up, as
 * the item's only render item. Its bounds are the matching box of zero height.
 */
package com.talrerel.osmose.visualization.gdxengine.furniture;

import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.VertexAttributes;
import com.badlogic.gdx.graphics.g3d.Material;
import com.badlogic.gdx.graphics.g3d.utils.ModelBuilder;
import com.badlogic.gdx.math.Vector3;
import com.talrerel.osmose.visualization.gdxengine.furniture.scene.Item;
import com.talrerel.osmose.visualization.gdxengine.shapes.ModelItem;
import com.talrerel.osmose.visualization.gdxengine.shapes.Shape3D;
import com.talrerel.osmose.visualization.gdxengine.snap.BoundingBox2;

/**
 * A flat wall or floor quad of the given size, lying in the XZ plane before it is turned.
 */
public class Panel extends Item {
  public final float width, height;

  public Panel(final float width, final float height, final Material material) {
    this.width = width;
    this.height = height;
    final Shape3D quad = new Shape3D();
    // height is the Z extent, and the corners run (-w/2,+h/2), (+w/2,+h/2), (+w/2,-h/2),
    // (-w/2,-h/2) with normal (0,1,0). For example, a 2 × 1 panel spans x from -1 to 1 and z from
    // -0.5 to 0.5.
    quad.model = new ModelBuilder().createRect(-width / 2, 0, height / 2, width / 2, 0, height / 2, width / 2, 0, -height / 2,
        -width / 2, 0, -height / 2, 0, 1, 0, GL20.GL_TRIANGLES, material,
        VertexAttributes.Usage.Position | VertexAttributes.Usage.Normal);
    quad.renderItem = new ModelItem(quad.model);
    addRenderItem(quad);
  }

  @Override
  public BoundingBox2 createBounds() {
    // Min and max y are both 0, so the box is flat.
    return new BoundingBox2(new Vector3(-width / 2, 0, -height / 2), new Vector3(width / 2, 0, height / 2));
  }
}
