/*
 * Builds a non-selectable, non-shadowing, non-snapping grid overlay in one of two ways. The first
 * is a textured grid whose up axis and position follow a model orientation, and which update can
 * move later. The second is a fixed wireframe of lines in the y = 0 plane, with two green lines
 * crossing at the origin. Only the textured form keeps a grid for update to work on.
 */
package com.talrerel.osmose.visualization.gdxengine.furniture.overlay;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.math.Vector3;
import com.talrerel.osmose.visualization.gdxengine.furniture.scene.Item;
import com.talrerel.osmose.visualization.gdxengine.interfaces.Model3D;
import com.talrerel.osmose.visualization.gdxengine.shapes.LineBatch;
import com.talrerel.osmose.visualization.gdxengine.shapes.TexturedGrid;

public final class FloorGrid extends Item {

  public static final Color WHITE = new Color(1.0f, 1.0f, 1.0f, 1.0f);
  /**
   * Colour of the two centre lines through the origin in the wireframe form.
   */
  private static final Color GREEN = new Color(0.223f, 0.905f, 0.094f, 1);

  /**
   * Set only by the textured constructor; it stays null after the colour constructor, which makes
   * update do nothing.
   */
  private TexturedGrid grid;

  public FloorGrid(
      final float size,
      final Model3D.Orientation orientation,
      Vector3 roomPosition) {

    setName("FloorGrid");
    final Vector3 up = new Vector3();
    boolean augment = false;
    // Floor orientations face the grid up along Y, set augment when the caller's y is below -1 and
    // then place the grid at y = -0.5; wall faces it along Z and moves it 1 unit forward in z. The
    // caller's vector is changed in place and the grid gets a copy. Any other orientation only
    // logs, so up stays the zero vector.
    switch (orientation) {
      case floor:
      case floor_and_wall:
        augment = roomPosition.y < -1f;
        up.set(Vector3.Y);
        roomPosition.y = -0.5f;
        break;
      case wall:
        up.set(Vector3.Z);
        roomPosition.z += 1;
        break;
      default:
        Gdx.app.log("FloorGrid", "Erreur orientation non reconnue");
    }

    grid =
        new TexturedGrid(
            up,
            new Texture("3d/textures/grille.png"),
            roomPosition.cpy(),
            size,
            augment);
    grid.setOwner(this);
    grid.build();
    addRenderItem(grid);

    this.setSelectable(false);
    castShadows = false;
    snappable = false;
  }

  public FloorGrid(final Color color) {
    super();

    LineBatch filaire = new LineBatch();
    addRenderItem(filaire);
    filaire.setOwner(this);
    filaire.setColor(color);
    filaire.lineWidth = 5;

    final Vector3 p1 = new Vector3();
    final Vector3 p2 = new Vector3();
    // Indices 0 to 40 give offsets i*500 - 10000, from -10000 to 10000 in steps of 500, and each
    // line is 20000 long. Index 20 gives offset 0 and is skipped, so 40 lines are drawn each way
    // and the green batch below draws the centre lines instead.
    for (int i = 0; i < 41; i++) {
      if (i != 20) {

        p1.set(-10000, 0, i * 500 - 10000);
        p2.set(10000, 0, i * 500 - 10000);
        filaire.addLine(p1.cpy(), p2.cpy());

        p1.set(i * 500 - 10000, 0, 10000);
        p2.set(i * 500 - 10000, 0, -10000);
        filaire.addLine(p1.cpy(), p2.cpy());
      }
    }
    filaire.build();

    filaire = new LineBatch();
    addRenderItem(filaire);
    filaire.setOwner(this);
    filaire.setColor(GREEN);
    filaire.lineWidth = 5;
    p1.set(-10000, 0, 0);
    p2.set(10000, 0, 0);
    filaire.addLine(p1.cpy(), p2.cpy());

    p1.set(0, 0, 10000);
    p2.set(0, 0, -10000);

    filaire.addLine(p1.cpy(), p2.cpy());
    filaire.build();

    castShadows = false;
    setSelectable(false);

    snappable = false;
  }

  public final void update(final float size, Vector3 position, final Model3D.Orientation orientation) {

    boolean augment = false;
    if (grid != null) {

      // Same rules as the textured constructor, except a floor grid is set to y = 0 here rather
      // than -0.5; the caller's position is again changed in place.
      switch (orientation) {
        case floor:
        case floor_and_wall:
          augment = position.y < -1f;
          position.y = 0f;
          break;
        case wall:
          position.z += 1f;
          break;
        default:
          Gdx.app.log("FloorGrid", "Erreur orientation non reconnue");
      }

      grid.update(size, position, augment, orientation);
    }
  }
}
