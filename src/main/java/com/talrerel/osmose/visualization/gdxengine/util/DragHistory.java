package com.talrerel.osmose.visualization.gdxengine.util;

/**
 * Record of a drag tool's moves (the positions themselves go to the scene's snapshots).
 */
public final class DragHistory {}
