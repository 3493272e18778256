package com.talrerel.osmose.visualization.gdxengine.queue;

/**
 * A node of a {@link NodeQueue}, linked to its neighbours.
 */
class QueueNode {
    /** Next node, toward the tail. */
    QueueNode next;
    /** Previous node, toward the head. */
    QueueNode previous;
}
