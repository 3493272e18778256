package com.talrerel.osmose.visualization.gdxengine.queue;

/**
 * Doubly linked list of queue nodes.
 */
final class NodeQueue {
    /** First node of the queue. */
    QueueNode head;
    /** Last node in the queue. */
    QueueNode tail;

    /** Removes all nodes. */
    public final void clear() {
        tail = null;
        head = null;
    }

    /**
     * Add a node to tail.
     *
     * @param node node to append
     */
    public final void append(final QueueNode node) {
        // Head and tail are null together, so the first node gets a null previous link and becomes
        // both ends.
        if (head == null) {
            head = node;
        } else {
            tail.next = node;
        }
        node.previous = tail;
        node.next = null;
        tail = node;
    }
}
