package com.talrerel.corners;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import boofcv.struct.image.GrayU8;
import com.talrerel.corners.finder.ConfidenceCornerFinder;
import com.talrerel.corners.finder.ContourCornerFinder;
import com.talrerel.corners.finder.CornerFinder;
import com.talrerel.corners.finder.LineIntersectionCornerFinder;
import com.talrerel.vision.geometry.Point2;

import org.junit.Test;

/**
 * A page drawn as a flat quadrilateral; each finder must find its four corners, and
 * CornerOrder must put them in order around the page.
 */
public class CornerFinderTest {

    /** The page, clockwise from its top left corner; its top side is the longer one. */
    private static final Point2[] PAGE = {
        new Point2(30, 20), new Point2(100, 26), new Point2(94, 72), new Point2(24, 66),
    };

    private static GrayU8 drawPage(int page, int background) {
        final GrayU8 image = new GrayU8(128, 96);
        for (int y = 0; y < image.getHeight(); y++) {
            for (int x = 0; x < image.getWidth(); x++) {
                image.set(x, y, inside(x, y) ? page : background);
            }
        }
        return image;
    }

    /** Inside the convex page: on the right of no side, walking clockwise (y down). */
    private static boolean inside(float x, float y) {
        for (int i = 0; i < 4; i++) {
            final Point2 a = PAGE[i];
            final Point2 b = PAGE[(i + 1) % 4];
            if ((b.x - a.x) * (y - a.y) - (b.y - a.y) * (x - a.x) < 0) {
                return false;
            }
        }
        return true;
    }

    private static void assertFindsPage(CornerFinder finder, GrayU8 image, float tolerance) {
        final Point2[] corners = new Point2[4];

        assertTrue(finder.detect(image, corners));

        for (Point2 corner : corners) {
            float nearest = Float.MAX_VALUE;
            for (Point2 expected : PAGE) {
                nearest = Math.min(nearest, corner.distance(expected));
            }
            assertTrue(corner.x + "," + corner.y + " is " + nearest + " from the nearest page corner", nearest <= tolerance);
        }
    }

    @Test
    public void confidenceFinderFindsThePageCorners() {
        assertFindsPage(new ConfidenceCornerFinder(), drawPage(255, 30), 0);
    }

    @Test
    public void contourFinderFindsThePageCorners() {
        // this one thresholds downwards: it outlines a shape darker than its surroundings
        assertFindsPage(new ContourCornerFinder(), drawPage(30, 255), 1);
    }

    @Test
    public void lineIntersectionFinderFindsThePageCorners() {
        assertFindsPage(new LineIntersectionCornerFinder(), drawPage(255, 30), 2);
    }

    @Test
    public void lineIntersectionFinderFailsOnAnEmptyImage() {
        final Point2[] corners = new Point2[4];

        assertEquals(false, new LineIntersectionCornerFinder().detect(new GrayU8(64, 48), corners));
        assertEquals(null, corners[0]);
    }

    @Test
    public void sortCornersStartsWithTheShorterSide() {
        // the page's corners shuffled
        final Point2[] corners = { PAGE[2], PAGE[0], PAGE[3], PAGE[1] };

        CornerOrder.sortCorners(corners);

        // in cyclic order around the centroid, and the side from corners[0] to corners[1] is a
        // short side of the page
        assertTrue(corners[0].distance(corners[1]) < corners[0].distance(corners[3]));
        final int first = java.util.Arrays.asList(PAGE).indexOf(corners[0]);
        final int step = java.util.Arrays.asList(PAGE).indexOf(corners[1]) == (first + 1) % 4 ? 1 : 3;
        for (int i = 0; i < 4; i++) {
            assertEquals(PAGE[(first + step * i) % 4], corners[i]);
        }
    }
}
