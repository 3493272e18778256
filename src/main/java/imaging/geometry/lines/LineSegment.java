/*
 * Holds a segment as two endpoints fixed at construction, with the float constructor wrapping its
 * four coordinates in new vectors.
 */
package imaging.geometry.lines;

import imaging.geometry.vectors.Vec2f;

/**
 * A line segment between two 2D points.
 */
public class LineSegment {

    private final Vec2f start;
    private final Vec2f end;

    public LineSegment(final Vec2f start, final Vec2f end) {
        this.start = start;
        this.end = end;
    }

    public LineSegment(final float x1, final float y1, final float x2, final float y2) {
        this(new Vec2f(x1, y1), new Vec2f(x2, y2));
    }

    public Vec2f start() {
        return start;
    }

    public Vec2f end() {
        return end;
    }

    /**
     * Length of the end-minus-start vector, so (0,0) to (3,4) gives 5.
     */
    public float length() {
        return new Vec2f(end.x - start.x, end.y - start.y).length();
    }
}
