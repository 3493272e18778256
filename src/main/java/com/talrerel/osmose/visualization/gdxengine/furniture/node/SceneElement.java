package com.talrerel.osmose.visualization.gdxengine.furniture.node;

import com.talrerel.osmose.visualization.gdxengine.furniture.scene.ComponentItems;

/**
 * A node that can stand in the store's list of shown nodes.
 */
public abstract class SceneElement extends ComponentItems {}
