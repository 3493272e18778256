package com.talrerel.vision.detection.page;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import boofcv.struct.image.GrayU8;
import com.talrerel.corners.CornerOrder;
import com.talrerel.corners.finder.CornerFinder;
import com.talrerel.vision.geometry.Point2;
import com.talrerel.vision.image.ImageBuffer;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Random;

import org.junit.Test;

/**
 * A photo of a white page on a darker, unevenly lit and noisy floor: the page is found around a
 * tapped point, its corners by the detector's corner finders, then ordered and refined as the
 * white page editor does it.
 */
public class PageDetectorTest {

    private static final int WIDTH = 320;
    private static final int HEIGHT = 240;

    /** The page, clockwise (rows going down); its top and bottom sides are the short ones. */
    private static final Point2[] PAGE = {
        new Point2(121.3f, 52.6f), new Point2(214.8f, 61.2f), new Point2(236.4f, 190.7f), new Point2(98.2f, 181.5f),
    };

    private static ImageBuffer photo() {
        final Random random = new Random(3);
        final ByteBuffer pixels = ByteBuffer.allocate(WIDTH * HEIGHT * 4);
        for (int y = 0; y < HEIGHT; y++) {
            for (int x = 0; x < WIDTH; x++) {
                // pixel (x, y) covers x - 0.5 to x + 0.5: the part of its 4x4 samples inside the
                // page makes its share of page
                int inside = 0;
                for (int s = 0; s < 16; s++) {
                    inside += inside(x + (s % 4 - 1.5f) / 4, y + (s / 4 - 1.5f) / 4) ? 1 : 0;
                }
                final float ground = 40 + 50f * x / WIDTH;
                final float grey = (ground + (225 - ground) * inside / 16) + random.nextInt(13) - 6;
                final int level = Math.max(0, Math.min(255, Math.round(grey)));
                pixels.put((byte) level).put((byte) (level - 4)).put((byte) (level - 8)).put((byte) 255);
            }
        }
        pixels.rewind();
        final ImageBuffer buffer = new ImageBuffer(WIDTH, HEIGHT);
        buffer.load(pixels, true);
        return buffer;
    }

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

    private static void assertNear(Point2 expected, Point2 found, float tolerance) {
        assertTrue(found + " is not near " + expected, expected.distance(found) <= tolerance);
    }

    @Test
    public void findsTheOrderedCornersOfThePageAroundATappedPoint() {
        final WhitePageLibrary library = WhitePageLibrary.instance();
        final ImageBuffer buffer = photo();
        library.image = buffer;
        final PageDetector detector = library.detector;
        detector.image = buffer.image;

        // as the white page editor does it: the mask, then the finders in turn, then back to the
        // photo's coordinates, ordered and refined
        detector.locate(160, 120);
        detector.mask = detector.segment(160, 120);
        final Point2[] corners = library.corners;
        int used = 0;
        while (!detector.cornerFinders[used].detect(detector.mask, corners)) {
            used++;
        }
        for (Point2 corner : corners) {
            corner.set(detector.origin.x + detector.offsetX + corner.x, detector.origin.y + detector.offsetY + corner.y);
        }
        CornerOrder.sortCorners(corners);
        CornerRefiner.refine(corners, PageDetector.refinementRadius(detector.image.getWidth()));

        // the contour finder outlines dark shapes and passes; the line finder finds the page
        assertEquals(1, used);
        // in order around the page from one corner, its first side the shorter one there
        final int first = nearest(corners[0]);
        final int step = nearest(corners[1]) == (first + 1) % 4 ? 1 : 3;
        for (int i = 0; i < 4; i++) {
            assertNear(PAGE[(first + step * i) % 4], corners[i], 0.5f);
        }
        assertTrue(corners[0].distance(corners[1]) < corners[0].distance(corners[3]));

        // the last finder, which always answers, finds the same page in that mask
        final Point2[] fallback = new Point2[4];
        assertTrue(detector.cornerFinders[2].detect(detector.mask, fallback));
        for (Point2 corner : fallback) {
            corner.set(detector.origin.x + detector.offsetX + corner.x, detector.origin.y + detector.offsetY + corner.y);
        }
        CornerRefiner.refine(fallback, PageDetector.refinementRadius(detector.image.getWidth()));
        for (Point2 corner : fallback) {
            assertNear(PAGE[nearest(corner)], corner, 0.5f);
        }
    }

    private static int nearest(Point2 point) {
        int best = 0;
        for (int i = 1; i < 4; i++) {
            if (PAGE[i].distance(point) < PAGE[best].distance(point)) {
                best = i;
            }
        }
        return best;
    }

    @Test
    public void findsNoPageOnTheGroundOrOnARegionCutByTheBorder() {
        final PageDetector detector = new PageDetector();
        detector.image = photo().image;

        // a tap on the floor grows the floor, which reaches the border
        detector.locate(20, 200);
        assertNull(detector.segment(20, 200));
        // a tap outside the photo
        detector.locate(WIDTH + 5, 10);
        assertNull(detector.segment(WIDTH + 5, 10));
    }
}
