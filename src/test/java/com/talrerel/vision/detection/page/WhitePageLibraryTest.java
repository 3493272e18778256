package com.talrerel.vision.detection.page;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.talrerel.vanishing.VanishingPointDetector;
import com.talrerel.vision.error.ComputationException;
import com.talrerel.vision.geometry.Line2;
import com.talrerel.vision.geometry.Point2;
import com.talrerel.vision.image.ImageBuffer;
import georegression.struct.point.Point2D_F64;
import georegression.struct.point.Point3D_F64;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/**
 * A 640x480 photo (focal 5.47 mm on a 6.4 x 4.8 mm sensor: 547 pixels) of an A4 page on the floor
 * of a room, from a camera 1.4 m up: the camera posed from the page corners is that camera, and
 * its vertical runs to the vertical vanishing point of the room's lines, as the save task uses it.
 */
public class WhitePageLibraryTest {

    private static final double[] CAMERA = {400, 1400, 1700};
    private static double[][] rotation;

    /** The camera looks at the page centre, level from side to side; rows x right, y down, z ahead. */
    static {
        final double[] ahead = unit(new double[] {-CAMERA[0], -CAMERA[1], -CAMERA[2]});
        final double[] right = unit(cross(ahead, new double[] {0, 1, 0}));
        rotation = new double[][] {right, cross(ahead, right), ahead};
    }

    private static Point2 project(double x, double y, double z) {
        final double[] p = {x - CAMERA[0], y - CAMERA[1], z - CAMERA[2]};
        final double[] c = new double[3];
        for (int i = 0; i < 3; i++) {
            c[i] = rotation[i][0] * p[0] + rotation[i][1] * p[1] + rotation[i][2] * p[2];
        }
        return new Point2((float) (547 * c[0] / c[2] + 320), (float) (547 * c[1] / c[2] + 240));
    }

    private static WhitePageLibrary library() {
        final WhitePageLibrary library = WhitePageLibrary.instance();
        library.image = new ImageBuffer(640, 480);
        library.sensorData.focal.set(5.47f, 5.47f);
        library.sensorData.sensor.set(6.4f, 4.8f);
        return library;
    }

    /** The page corners, from one end of a short side. */
    private static Point2[] page() {
        return new Point2[] {
            project(-105, 0, -148.5), project(105, 0, -148.5), project(105, 0, 148.5), project(-105, 0, 148.5),
        };
    }

    @Test
    public void posesTheCameraFromThePageCornersInLineWithTheVerticalVanishingPoint() {
        final WhitePageLibrary library = library();

        library.setPoints(page());

        final CameraFrame frame = library.camera.frame;
        assertEquals(CAMERA[0], frame.position.x, 2);
        assertEquals(CAMERA[1], frame.position.y, 2);
        assertEquals(CAMERA[2], frame.position.z, 2);
        for (int i = 0; i < 3; i++) {
            assertEquals(rotation[2][i], new float[] {frame.direction.x, frame.direction.y, frame.direction.z}[i], 1e-3);
            assertEquals(-rotation[1][i], new float[] {frame.up.x, frame.up.y, frame.up.z}[i], 1e-3);
        }

        // the room: vertical edges, and floor lines along both walls
        final List<Line2> lines = new ArrayList<>();
        for (int i = 0; i < 6; i++) {
            lines.add(new Line2(project(-900 + 300 * i, 0, -1500), project(-900 + 300 * i, 250 + 60 * i, -1500)));
            lines.add(new Line2(project(-1000 + 150 * i, 0, -1200), project(-1000 + 150 * i, 0, 400 + 50 * i)));
            lines.add(new Line2(project(-800, 0, -1100 + 180 * i), project(500 + 40 * i, 0, -1100 + 180 * i)));
        }
        final Point2[] vp = VanishingPointDetector.detectVanishingPoints(lines.toArray(new Line2[0]), 640, 480);

        // the projected vertical at the page centre points along the line to the vertical
        // vanishing point
        final Point2D_F64 centre = library.camera.projection.transform(new Point3D_F64(0, 0, 0));
        final Point2D_F64 up = library.camera.projection.transform(new Point3D_F64(0, 1, 0));
        final double ux = up.x - centre.x, uy = up.y - centre.y;
        final double vx = vp[0].x - centre.x, vy = vp[0].y - centre.y;
        final double cosine = (ux * vx + uy * vy) / Math.hypot(ux, uy) / Math.hypot(vx, vy);
        assertTrue("cosine " + cosine, Math.abs(cosine) > 0.999);
    }

    @Test
    public void posesTheCameraAboveThePageWhicheverWayTheCornersTurn() {
        final WhitePageLibrary library = library();
        final Point2[] page = page();

        // the same page, corners taken the other way round
        library.setPoints(new Point2[] {page[1], page[0], page[3], page[2]});

        final Point2 position = library.camera.frame.position;
        assertEquals(CAMERA[1], position.y, 2);
        assertEquals(Math.hypot(CAMERA[0], CAMERA[2]), Math.hypot(position.x, position.z), 2);
    }

    @Test
    public void refusesCornersThatAreNotAPage() {
        final WhitePageLibrary library = library();
        try {
            library.setPoints(new Point2[] {new Point2(10, 10), new Point2(20, 20), new Point2(30, 30), new Point2(40, 40)});
            fail();
        } catch (ComputationException expected) {
            // the save task catches it and keeps the corners' order
        }
    }

    private static double[] cross(double[] a, double[] b) {
        return new double[] {a[1] * b[2] - a[2] * b[1], a[2] * b[0] - a[0] * b[2], a[0] * b[1] - a[1] * b[0]};
    }

    private static double[] unit(double[] v) {
        final double length = Math.sqrt(v[0] * v[0] + v[1] * v[1] + v[2] * v[2]);
        return new double[] {v[0] / length, v[1] / length, v[2] / length};
    }
}
