package com.talrerel.osmose.visualization.gdxengine.furniture.node;

import com.talrerel.osmose.visualization.gdxengine.furniture.scene.ComponentItems;
import com.talrerel.osmose.visualization.gdxengine.furniture.scene.SceneNode;
import com.talrerel.osmose.visualization.gdxengine.interfaces.Model3D;

/**
 * A node that other nodes hang on: it can bring its transform up to date and take an
 * orientation.
 */
public interface ParentNode {
  void refresh();

  void applyOrientation(Model3D.Orientation orientation);

  /** The root of the node's tree. */
  static ParentNode rootOf(final SceneNode node) {
    return (ParentNode) ComponentItems.getRoot(node);
  }
}
