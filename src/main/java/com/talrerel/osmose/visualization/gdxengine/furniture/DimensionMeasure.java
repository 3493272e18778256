package com.talrerel.osmose.visualization.gdxengine.furniture;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.math.collision.BoundingBox;
import com.badlogic.gdx.utils.Array;
import com.talrerel.osmose.visualization.gdxengine.camera.EngineContext;

/**
 * The measuring of the scene or of one item: the measured box, its floor and wall labels, and the
 * size and position texts (in centimetres, one decimal) the interface shows.
 */
public class DimensionMeasure {
  public static final class Mode {
    public static final int NONE = 0;
    public static final int MEASURE = 1;

    private Mode() {}
  }

  /** What the interface shows of the measure. */
  public static final class Display {
    public int mode = Mode.NONE;
  }

  public final EngineContext context;
  public BoundingBox bounds;
  public DimensionLabel floorLabel, wallLabel;
  public Color labelStyle = new Color(Color.ORANGE);
  /** The measured item (null: the whole scene), and the accessory whose tags are measured. */
  public Furniture2 target;
  public Furniture2 item;
  public String label;
  public int mode = Mode.NONE;
  public final Display display = new Display();
  public final Vector3 dimensions = new Vector3();
  public final Vector3 position = new Vector3();
  public String widthText = "", heightText = "", depthText = "", xText = "", yText = "", zText = "";
  public boolean active;
  public final Array<DimensionLabel> labels = new Array<>();

  public DimensionMeasure(final EngineContext context) {
    this.context = context;
  }

  public void addLabel(final DimensionLabel dimensionLabel) {
    labels.add(dimensionLabel);
    dimensionLabel.show();
  }

  public void removeLabel(final DimensionLabel dimensionLabel) {
    labels.removeValue(dimensionLabel, true);
    dimensionLabel.hide();
    dimensionLabel.dispose();
  }

  /** Shows the measure; an item measure takes the item's current box. */
  public void refresh() {
    active = true;
    if (target != null) {
      bounds = target.getBounds().toBoundingBox();
    }
  }

  /** Builds the labels again on the current box. */
  public void updateLabels() {
    for (final DimensionLabel dimensionLabel : labels) {
      dimensionLabel.build();
    }
  }

  public void hide() {
    active = false;
    display.mode = Mode.NONE;
    for (final DimensionLabel dimensionLabel : labels) {
      dimensionLabel.hide();
    }
  }

  public void release() {
    hide();
    while (labels.size > 0) {
      removeLabel(labels.first());
    }
    floorLabel = wallLabel = null;
    target = null;
  }
}
