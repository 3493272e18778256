package com.talrerel.vanishing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.talrerel.core.exceptions.InsufficientLinesException;
import com.talrerel.vision.geometry.Line2;
import com.talrerel.vision.geometry.Point2;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.junit.Test;

/**
 * Vanishing points of a synthetic 640x480 view of three orthogonal directions (focal 547, the
 * detector's assumed focal), then the assignment of each line to its vanishing point.
 */
public class VanishingPointDetectorTest {

    private static final int WIDTH = 640;
    private static final int HEIGHT = 480;
    private static final float FOCAL = 547;

    /** Image of the direction (x, y, z), camera looking along z, y down. */
    private static Point2 vanishingPoint(double x, double y, double z) {
        return new Point2((float) (FOCAL * x / z + WIDTH / 2f), (float) (FOCAL * y / z + HEIGHT / 2f));
    }

    /**
     * Short segments starting between rows top and top + 120, each pointing at the vanishing point
     * vp.
     */
    private static void addLinesTowards(Point2 vp, int top, int count, Random random, List<Line2> out) {
        for (int i = 0; i < count; i++) {
            final Point2 start = new Point2(60 + random.nextInt(WIDTH - 120), top + random.nextInt(120));
            final float length = 40 + random.nextInt(40);
            // aimed a quarter to half a degree off vp, as measured edges are (an exact aim can
            // round the cosine past 1)
            final double error = (0.25 + random.nextDouble() / 4) * (random.nextBoolean() ? 1 : -1);
            final double angle = Math.atan2(vp.y - start.y, vp.x - start.x) + Math.toRadians(error);
            out.add(new Line2(start, new Point2(start.x + (float) Math.cos(angle) * length,
                    start.y + (float) Math.sin(angle) * length)));
        }
    }

    private static Point2[] sceneVanishingPoints() {
        // camera pitched by 10 degrees and turned by 35 degrees around the vertical
        final double pitch = Math.toRadians(10);
        final double yaw = Math.toRadians(35);
        final double cp = Math.cos(pitch), sp = Math.sin(pitch), cy = Math.cos(yaw), sy = Math.sin(yaw);
        return new Point2[] {
            vanishingPoint(0, cp, sp),                   // vertical
            vanishingPoint(cy, sy * sp, -sy * cp),       // first horizontal direction
            vanishingPoint(sy, -cy * sp, cy * cp),       // second horizontal direction
        };
    }

    @Test
    public void detectsTheThreeVanishingPointsAndAssignsEachLine() throws Exception {
        final Point2[] expected = sceneVanishingPoints();
        final Random random = new Random(7);
        final List<Line2> lines = new ArrayList<>();
        // the horizontal directions' lines lie well below the horizon (row 143), where no line
        // points at both of their vanishing points
        addLinesTowards(expected[0], 60, 8, random, lines);
        addLinesTowards(expected[1], 300, 8, random, lines);
        addLinesTowards(expected[2], 300, 8, random, lines);
        final Line2[] segments = lines.toArray(new Line2[0]);

        final Point2[] found = VanishingPointDetector.detectVanishingPoints(segments, WIDTH, HEIGHT);

        assertEquals(3, found.length);
        // the vertical vanishing point comes first; the two others in either order
        assertDirection(expected[0], found[0]);
        final boolean straight = angleBetween(expected[1], found[1]) < angleBetween(expected[1], found[2]);
        assertDirection(expected[1], straight ? found[1] : found[2]);
        assertDirection(expected[2], straight ? found[2] : found[1]);
        // the horizontal ones, in the image, within a few pixels of where their drawn lines meet
        assertTrue(expected[1].distance(straight ? found[1] : found[2]) < 20);
        assertTrue(expected[2].distance(straight ? found[2] : found[1]) < 20);

        final List<LineAssignment> assignments = PointLineMatcher.assignLines(segments, expected);
        assertEquals(segments.length, assignments.size());
        for (int i = 0; i < segments.length; i++) {
            assertEquals("line " + i, i / 8, indexOf(assignments.get(i)));
        }
    }

    @Test(expected = InsufficientLinesException.class)
    public void needsFiveLinesNearTheVertical() {
        final Random random = new Random(3);
        final List<Line2> lines = new ArrayList<>();
        final Point2[] vps = sceneVanishingPoints();
        addLinesTowards(vps[0], 60, 4, random, lines);
        addLinesTowards(vps[1], 300, 8, random, lines);

        VanishingPointDetector.detectVanishingPoints(lines.toArray(new Line2[0]), WIDTH, HEIGHT);
    }

    /** LineAssignment keeps its index private (nothing in the app reads it yet). */
    private static int indexOf(LineAssignment assignment) throws ReflectiveOperationException {
        final java.lang.reflect.Field index = LineAssignment.class.getDeclaredField("index");
        index.setAccessible(true);
        return index.getInt(assignment);
    }

    /** Two vanishing points are compared as the 3D directions they stand for. */
    private static void assertDirection(Point2 expected, Point2 actual) {
        assertTrue("expected " + expected.x + "," + expected.y + " got " + actual.x + "," + actual.y,
                angleBetween(expected, actual) < 3);
    }

    private static double angleBetween(Point2 a, Point2 b) {
        final double[] u = { a.x - WIDTH / 2f, a.y - HEIGHT / 2f, FOCAL };
        final double[] v = { b.x - WIDTH / 2f, b.y - HEIGHT / 2f, FOCAL };
        final double dot = u[0] * v[0] + u[1] * v[1] + u[2] * v[2];
        final double nu = Math.sqrt(u[0] * u[0] + u[1] * u[1] + u[2] * u[2]);
        final double nv = Math.sqrt(v[0] * v[0] + v[1] * v[1] + v[2] * v[2]);
        // directions, not vectors: a vanishing point and its opposite are the same
        return Math.toDegrees(Math.acos(Math.min(1, Math.abs(dot) / (nu * nv))));
    }
}
