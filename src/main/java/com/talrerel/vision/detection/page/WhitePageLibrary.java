package com.talrerel.vision.detection.page;

import boofcv.alg.geo.WorldToCameraToPixel;
import boofcv.struct.calib.CameraPinholeRadial;
import com.talrerel.vision.error.ComputationException;
import com.talrerel.vision.geometry.Point2;
import com.talrerel.vision.image.PixelSource;
import georegression.struct.se.Se3_F64;

/**
 * The white page tools and their state: the photo, the detector, the page corners and the camera
 * posed from them. The page is an A4 sheet lying on the floor.
 */
public final class WhitePageLibrary {

    /** The page's short and long sides, in millimetres. */
    public static final float PAGE_WIDTH = 210;
    public static final float PAGE_LENGTH = 297;

    private static final WhitePageLibrary INSTANCE = new WhitePageLibrary();

    public boolean debug;

    /** Whether saving puts the corners in the order that best fits the vanishing points. */
    public boolean refine = true;

    /** Set when corners were saved since the photo was loaded. */
    public boolean dirty;

    /** The photo. */
    public PixelSource image;

    public final PageDetector detector = new PageDetector();

    /** The four page corners in the photo, rows going down. */
    public Point2[] corners = {new Point2(), new Point2(), new Point2(), new Point2()};

    public final PageCamera camera = new PageCamera();

    public final SensorData sensorData = new SensorData();

    public static WhitePageLibrary instance() {
        return INSTANCE;
    }

    /**
     * Poses the camera from the page corners in the photo: corners 0 to 1 along a short side,
     * 1 to 2 along a long one. The page's world has its origin at the page centre, x along the
     * first side, y up from the floor, in millimetres; the camera is the one that sees the page
     * from above.
     */
    public void setPoints(final Point2[] points) {
        final double fx = sensorData.focal.x * image.width() / sensorData.sensor.x;
        final double fy = sensorData.focal.y * image.height() / sensorData.sensor.y;
        final double cx = image.width() / 2.0;
        final double cy = image.height() / 2.0;
        for (int side = 1; side >= -1; side -= 2) {
            // plane point (x, z) of each corner to its normalised image point
            final double[][] system = new double[8][9];
            for (int i = 0; i < 4; i++) {
                final double px = (i == 0 || i == 3 ? -PAGE_WIDTH : PAGE_WIDTH) / 2;
                final double pz = side * (i < 2 ? -PAGE_LENGTH : PAGE_LENGTH) / 2;
                final double u = (points[i].x - cx) / fx;
                final double v = (points[i].y - cy) / fy;
                system[2 * i] = new double[] {px, pz, 1, 0, 0, 0, -u * px, -u * pz, u};
                system[2 * i + 1] = new double[] {0, 0, 0, px, pz, 1, -v * px, -v * pz, v};
            }
            final double[] h = solve(system);
            // h = scale * [r1 r3 t]
            final double scale = 2 / (Math.sqrt(h[0] * h[0] + h[3] * h[3] + h[6] * h[6])
                    + Math.sqrt(h[1] * h[1] + h[4] * h[4] + h[7] * h[7]));
            final double[] r1 = normalise(new double[] {h[0], h[3], h[6]});
            final double[] r3 = {h[1], h[4], h[7]};
            final double along = r1[0] * r3[0] + r1[1] * r3[1] + r1[2] * r3[2];
            for (int k = 0; k < 3; k++) {
                r3[k] -= along * r1[k];
            }
            normalise(r3);
            final double[] r2 = {
                r3[1] * r1[2] - r3[2] * r1[1], r3[2] * r1[0] - r3[0] * r1[2], r3[0] * r1[1] - r3[1] * r1[0],
            };
            final double[] t = {h[2] * scale, h[5] * scale, scale};
            final Se3_F64 worldToCamera = new Se3_F64();
            final double[][] axes = {r1, r2, r3};
            for (int row = 0; row < 3; row++) {
                for (int column = 0; column < 3; column++) {
                    worldToCamera.R.set(row, column, axes[column][row]);
                }
            }
            worldToCamera.T.set(t[0], t[1], t[2]);
            // camera centre -R^T t, looking along R^T z, up along -R^T y
            final float height = (float) -(r2[0] * t[0] + r2[1] * t[1] + r2[2] * t[2]);
            if (height > 0 || side < 0) {
                final CameraFrame frame = camera.frame;
                frame.position.x = (float) -(r1[0] * t[0] + r1[1] * t[1] + r1[2] * t[2]);
                frame.position.y = height;
                frame.position.z = (float) -(r3[0] * t[0] + r3[1] * t[1] + r3[2] * t[2]);
                frame.direction.x = (float) r1[2];
                frame.direction.y = (float) r2[2];
                frame.direction.z = (float) r3[2];
                frame.up.x = (float) -r1[1];
                frame.up.y = (float) -r2[1];
                frame.up.z = (float) -r3[1];
                final WorldToCameraToPixel projection = new WorldToCameraToPixel();
                projection.configure(new CameraPinholeRadial(fx, fy, 0, cx, cy, image.width(), image.height()),
                        worldToCamera);
                camera.projection = projection;
                return;
            }
        }
    }

    private static double[] normalise(final double[] v) {
        final double length = Math.sqrt(v[0] * v[0] + v[1] * v[1] + v[2] * v[2]);
        for (int k = 0; k < 3; k++) {
            v[k] /= length;
        }
        return v;
    }

    /** Solves the linear system of augmented rows (Gauss, partial pivoting). */
    private static double[] solve(final double[][] rows) {
        final int n = rows.length;
        for (int column = 0; column < n; column++) {
            int pivot = column;
            for (int row = column + 1; row < n; row++) {
                if (Math.abs(rows[row][column]) > Math.abs(rows[pivot][column])) {
                    pivot = row;
                }
            }
            if (Math.abs(rows[pivot][column]) < 1e-12) {
                throw new ComputationException("The page corners give no camera pose");
            }
            final double[] swap = rows[column];
            rows[column] = rows[pivot];
            rows[pivot] = swap;
            for (int row = 0; row < n; row++) {
                if (row != column) {
                    final double factor = rows[row][column] / rows[column][column];
                    for (int k = column; k <= n; k++) {
                        rows[row][k] -= factor * rows[column][k];
                    }
                }
            }
        }
        final double[] result = new double[n];
        for (int row = 0; row < n; row++) {
            result[row] = rows[row][n] / rows[row][row];
        }
        return result;
    }

    /** The camera's focal length and sensor size, in millimetres (x across, y down the photo). */
    public static final class SensorData {
        public final Point2 focal = new Point2();
        public final Point2 sensor = new Point2();
    }
}
