package com.talrerel.osmose.visualization.gdxengine.furniture.scene;

import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.math.Quaternion;
import com.badlogic.gdx.math.Vector3;
import com.talrerel.osmose.visualization.gdxengine.interfaces.Model3D;

/**
 * Root type of the scene graph: what the shared store keeps, what a node's root is, and the
 * luminosity levels a node is drawn with.
 */
public abstract class ComponentItems {

  /** Selection levels of a group; DIM and BRIGHT are the levels SelectionController sets. */
  public static final class LuminosityLevel {
    public static final int DESELECTED = LuminosityMode.LUM_LOW;
    public static final int NONE = LuminosityMode.LUM_MEDIUM;
    public static final int SELECTED = LuminosityMode.LUM_CUSTOM;
    public static final int DIM = DESELECTED;
    public static final int BRIGHT = SELECTED;

    private LuminosityLevel() {}
  }

  /** Luminosity modes of the scene shader, read from RenderSettings.state. */
  public static final class LuminosityMode {
    public static final int LUM_LOW = 1;
    public static final int LUM_MEDIUM = 2;
    public static final int LUM_CUSTOM = 3;

    private LuminosityMode() {}
  }

  /** World transform and world rotation, brought up to date by getTransformMatrix. */
  public final Matrix4 transform = new Matrix4();
  public final Quaternion globalRotation = new Quaternion();
  /** The item stands against a wall that is hidden from the current view. */
  public boolean hiddenWall;
  protected ContextStore.Context context;

  public abstract boolean isInteractive();

  public abstract Matrix4 getTransformMatrix();

  public abstract void applyTranslation(Vector3 translation, boolean relative);

  public abstract Model3D.Orientation getOrientation();

  public abstract SceneGroup getParentNode();

  /** Joins the store context the item is picked and drawn in. */
  public void attach(final ContextStore.Context context) {
    this.context = context;
  }

  public void release() {
    this.context = null;
  }

  /** The topmost ancestor of the node, or the node itself. */
  public static ComponentItems getRoot(final ComponentItems node) {
    if (node == null) {
      return null;
    }
    ComponentItems root = node;
    while (root.getParentNode() != null) {
      root = root.getParentNode();
    }
    return root;
  }

  /** The root with its world transform brought up to date. */
  public static ComponentItems findRoot(final ComponentItems node) {
    final ComponentItems root = getRoot(node);
    if (root != null) {
      root.getTransformMatrix();
    }
    return root;
  }
}
