package com.talrerel.osmose.visualization.gdxengine.interfaces;

import com.badlogic.gdx.math.Quaternion;
import com.badlogic.gdx.math.Vector3;

import java.io.File;

/**
 * A model to load into the scene: its files, where it goes (parent, slot, position), and how it
 * shows (selection, visibility, highlighting, points of interest). Data positions are in
 * centimetres, z up.
 */
public class Model3D<T> {
  public enum Type {
    furniture, accessory, shade
  }

  public enum Orientation {
    floor, wall, floor_and_wall
  }

  /**
   * A position and rotation of a placed model.
   */
  public static class Placement {
    public final Vector3 position;
    public final Quaternion rotation;

    public Placement(final Vector3 position, final Quaternion rotation) {
      this.position = new Vector3(position);
      this.rotation = new Quaternion(rotation);
    }
  }

  /** The model's JSON, when it is given inline. */
  public final String json;
  public T file;
  public Type type;
  public File modelFile;
  public File metadataFile;
  public Vector3 metadataOffset = new Vector3();
  public Vector3 metadataLocalOffset = new Vector3();
  public Vector3 size = new Vector3();
  public Vector3 sizeCenter = new Vector3();
  public Vector3 offset = new Vector3();
  public Vector3 position = new Vector3();
  public Vector3 localOffset = new Vector3();
  public String id;
  public long furnitureId;
  public long parentId;
  public long slotIndex;
  public boolean selected;
  public boolean placed;
  public boolean skipPointsOfInterest;
  public boolean pointsOfInterest;
  public boolean visible = true;
  public boolean showChildren = true;
  public boolean highlighted;
  public boolean highlightChildren;
  public boolean anchored;
  public Object eventData;

  public Model3D(final String json, final T file, final Type type) {
    this.json = json;
    this.file = file;
    this.type = type;
  }
}
