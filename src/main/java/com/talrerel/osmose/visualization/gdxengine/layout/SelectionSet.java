package com.talrerel.osmose.visualization.gdxengine.layout;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.LongArray;
import com.talrerel.osmose.visualization.gdxengine.furniture.Furniture2;
import com.talrerel.osmose.visualization.gdxengine.interfaces.Model3D.Orientation;

public final class SelectionSet {

  public final Array<Furniture2> handles;

  /**
   * Contains the IDs of the selected furnitures, or only -1 when nothing is selected.
   */
  final LongArray handleIds;

  public static final Color highlightColor = new Color(0.415f, 0.988f, 0.352f, 1);

  /**
   * Orientation of the selection, taken from the first handle that is not floor_and_wall
   */
  public Orientation orientation;

  /**
   * Common mask of all selected Handles
   */
  public int commonMask;

  /**
   * Starts empty, with the -1 placeholder ID and floor orientation.
   */
  public SelectionSet() {
    handles = new Array<>();
    handleIds = new LongArray();
    handleIds.add(-1);
    orientation = Orientation.floor;
    commonMask = 7;
  }

  public void clear() {
    // Only handles, IDs and orientation are reset. commonMask keeps its last value until the next
    // add.
    handles.clear();
    handleIds.clear();
    handleIds.add(-1);
    orientation = Orientation.floor;
  }

  public void add(Furniture2 handle) {
    if (handle != null) {

      // The first handle sets the orientation. A floor_and_wall selection takes the orientation of
      // the next added handle.
      if (handles.size == 0 || orientation == Orientation.floor_and_wall) {
        orientation = handle.orientation;
      }

      // On retire l'ID de substitution
      handleIds.removeValue(-1);

      handles.add(handle);
      handleIds.add(handle.getFurnitureId());
      recomputeMask();
    }
  }

  private void recomputeMask() {
    // Bitwise AND of all slot indexes, starting from 7. For example, slots 5 and 6 give 7 & 5 & 6
    // = 4.
    commonMask = 7;
    for (Furniture2 h : handles) {
      commonMask &= h.slotIndex;
    }
  }

  public void remove(Furniture2 handle) {
    // Compares by identity. The ID is removed by value, whether or not the handle was found.
    handles.removeValue(handle, true);
    handleIds.removeValue(handle.getFurnitureId());

    if (handles.size > 0) {
      recomputeMask();

      // Calcul de l'orientation globale de la sélection : si un objet est sur
      // le sol ou sur un mur, c'est dans le même sens
      for (Furniture2 h : handles) {
        if (h.orientation != Orientation.floor_and_wall) {
          orientation = h.orientation;
          return;
        }
      }
      orientation = Orientation.floor_and_wall;
    } else {
      // On ajoute l'ID -1 si aucun meuble n'est sélectionné pour être certain
      // de toujours mettre un état dans l'historique
      handleIds.add(-1);
    }
  }

  public boolean hasSingle() {
    return handles.size == 1;
  }

  public boolean isNotEmpty() {
    return handles.size > 0;
  }

  public boolean contains(Furniture2 nodeById) {
    return handles.contains(nodeById, true);
  }
}
