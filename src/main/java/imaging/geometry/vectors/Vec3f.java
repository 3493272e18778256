package imaging.geometry.vectors;

/**
 * A 3D float vector (also used for homogeneous 2D coordinates).
 */
public class Vec3f {

    public float x;
    public float y;
    public float z;

    public Vec3f() {
    }

    public Vec3f(final float x, final float y, final float z) {
        set(x, y, z);
    }

    public void set(final float x, final float y, final float z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public float length() {
        return (float) Math.sqrt(x * x + y * y + z * z);
    }
}
