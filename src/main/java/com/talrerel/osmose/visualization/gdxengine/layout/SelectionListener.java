/*
 * Callbacks for a selection component: activation of a generic or a layered scene node, a message
 * carrying a string and a flags value, and release of a node.
 */
package com.talrerel.osmose.visualization.gdxengine.layout;

import com.talrerel.osmose.visualization.gdxengine.furniture.LayeredRepresentation;
import com.talrerel.osmose.visualization.gdxengine.furniture.scene.SceneNode;

public interface SelectionListener {

  void onActivate(LayeredRepresentation sceneNode);

  void onActivate(SceneNode sceneNode);

  void onMessage(SceneNode sceneNode, String message, long flags);

  void onRelease(SceneNode sceneNode);

}
