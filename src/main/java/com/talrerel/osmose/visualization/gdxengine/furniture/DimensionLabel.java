package com.talrerel.osmose.visualization.gdxengine.furniture;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.math.Quaternion;
import com.badlogic.gdx.math.Vector3;
import com.talrerel.osmose.visualization.gdxengine.furniture.scene.Item;
import com.talrerel.osmose.visualization.gdxengine.shapes.LineBatch;
import com.talrerel.osmose.visualization.gdxengine.snap.BoundingBox2;

/**
 * A measured face: the outline of a width × height rectangle centred on a point, in the plane
 * facing the given axis (Y for the floor, Z for the wall).
 */
public class DimensionLabel extends Item {
  public final Vector3 axis = new Vector3();
  public final Vector3 center = new Vector3();
  public final float width, height;
  public final Color style;
  public final LineBatch outline = new LineBatch();

  public DimensionLabel(final Vector3 axis, final Vector3 center, final float width, final float height, final Color style, final String name) {
    this.axis.set(axis);
    this.center.set(center);
    this.width = width;
    this.height = height;
    this.style = style != null ? style : Color.WHITE;
    this.name = name;
  }

  /** The four corners of the face, in order around it. */
  public Vector3[] corners() {
    final Quaternion toPlane = new Quaternion().setFromCross(Vector3.Y, axis.cpy().nor());
    final Vector3[] corners = {new Vector3(-width / 2, 0, -height / 2), new Vector3(width / 2, 0, -height / 2),
        new Vector3(width / 2, 0, height / 2), new Vector3(-width / 2, 0, height / 2)};
    for (final Vector3 corner : corners) {
      corner.mul(toPlane).add(center);
    }
    return corners;
  }

  public void build() {
    final Vector3[] corners = corners();
    outline.lines.clear();
    outline.setColor(style);
    for (int i = 0; i < 4; i++) {
      outline.addLine(corners[i].cpy(), corners[(i + 1) % 4].cpy());
    }
    outline.build();
    if (!renderItems.contains(outline, true)) {
      addRenderItem(outline);
    }
  }

  @Override
  public BoundingBox2 createBounds() {
    final BoundingBox2 box = new BoundingBox2();
    for (final Vector3 corner : corners()) {
      box.extendTo(corner);
    }
    return box;
  }

  /** A measure is a marker: it adds nothing to the bounds of what holds it. */
  @Override
  public BasepointRepresentation getOwner() {
    return null;
  }
}
