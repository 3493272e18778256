/*
 * Builds the fixed backdrop of a room as a scene group of panels. It has two side walls just
 * outside the room width, a floor larger than the room and, for rooms lower than 2500, a filler
 * strip above the room height. getBounds returns null, so a parent SceneGroup leaves it out when
 * merging bounds.
 */
package com.talrerel.osmose.visualization.gdxengine.furniture.scenery;

import com.badlogic.gdx.math.Vector3;
import com.talrerel.common.gdx.geometry.GeometryUtils;
import com.talrerel.osmose.visualization.gdxengine.furniture.Panel;
import com.talrerel.osmose.visualization.gdxengine.furniture.scene.SceneGroup;
import com.talrerel.osmose.visualization.gdxengine.snap.BoundingBox2;

public final class RoomBoundary extends SceneGroup {
  // FIELDS -------------------------------------------------------------------------------------------------------------
  private final RoomSpec room;

  public RoomBoundary(final RoomSpec room) {
    super();

    this.room = room;

    // ----------------------------------------------------------------------------------------------------------------
    // MURS
    // ----------------------------------------------------------------------------------------------------------------
    // droit
    final float largeur = GeometryUtils.computeDimensions(this.room.profile).x;

    final Panel mur1 =
        new Panel(
            2000,
            room.height,
            this.room.materials.wall);
    // Each 2000-wide side wall is centred 1000 beyond half the room width; for width 3000 the
    // centres are at x = 2500 and x = -2500.
    mur1.rotate(Vector3.X, -90, true);
    mur1.setTranslation(new Vector3(this.room.width * 0.5f + 1000, room.height * 0.5f, -this.room.depth + largeur / 2 + 18), true);

    // mur gauche
    final Panel mur2 =
        new Panel(
            2000,
            room.height,
            this.room.materials.wall);
    mur2.rotate(Vector3.X, -90, true);
    mur2.setTranslation(new Vector3(-this.room.width * 0.5f - 1000, room.height * 0.5f, -this.room.depth + largeur / 2 + 18), true);

    // sol
    final Panel mur3 =
        new Panel(
            this.room.width + 4000,
            this.room.depth + 3000,
            this.room.materials.floor);
    // The floor is 4000 wider and 3000 deeper than the room and sits 5 below zero. Its z centre is
    // -depth + (depth + 3000)/2, so depth 600 gives 900.
    mur3.setTranslation(new Vector3(0, -5, -this.room.depth + (this.room.depth + 3000) * 0.5f), true);

    this.add(mur2);
    this.add(mur1);
    this.add(mur3);

    // For height 2200, rest is 300 and the filler is centred at y = 2350, midway between 2200 and
    // 2500.
    if (room.height < 2500) {
      final float rest = 2500 - room.height;
      // complète le mur jusqu'à 2500 de hauteur
      final Panel mur4 =
          new Panel(
              room.width + 4000,
              rest,
              this.room.materials.wall);
      mur4.rotate(Vector3.X, -90, true);
      mur4.setTranslation(new Vector3(0, room.height + rest * 0.5f, largeur / 2 - this.room.depth + 18), true);
      this.add(mur4);
    }
  }

  @Override
  public final BoundingBox2 getBounds() {
    return null;
  }
}
