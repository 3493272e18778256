/*
 * A mutable 2D vector whose length is its Euclidean norm, so (3,4) gives 5.
 */
package imaging.geometry.vectors;

/**
 * A 2D float vector.
 */
public class Vec2f {

    public float x;
    public float y;

    public Vec2f(final float x, final float y) {
        this.x = x;
        this.y = y;
    }

    public float length() {
        return (float) Math.sqrt(x * x + y * y);
    }
}
