/*
 * Pairs a line with its matched point's index, where -1 means zero or several points matched.
 */
package com.talrerel.vanishing;

import com.talrerel.vision.geometry.Line2;

public final class LineAssignment {
    private Line2 line;
    private int index;

    public LineAssignment(Line2 line, int index) {
        this.line = line;
        this.index = index;
    }
}
