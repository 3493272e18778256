package com.talrerel.vision.detection.page;

import boofcv.alg.filter.blur.BlurImageOps;
import boofcv.struct.image.GrayU8;
import com.talrerel.corners.finder.ConfidenceCornerFinder;
import com.talrerel.corners.finder.ContourCornerFinder;
import com.talrerel.corners.finder.CornerFinder;
import com.talrerel.corners.finder.LineIntersectionCornerFinder;
import com.talrerel.vision.geometry.Point2;

/**
 * Finds the white page around a point of the photo: locate grows the light region holding the
 * point, segment cuts it out as a mask (page 255, ground 0) with a dark margin all round, in which
 * the corner finders look for the four corners.
 */
public final class PageDetector {

    /** Pixels of ground kept around the page in the mask. */
    private static final int MARGIN = 8;

    /** The grey photo. */
    public GrayU8 image;

    /** The photo smoothed against noise, in which the page is grown. */
    public GrayU8 luminance;

    public GrayU8 mask;

    /** Tried in turn until one finds the corners; the last one always gives four. */
    public final CornerFinder[] cornerFinders = {
        new ContourCornerFinder(), new LineIntersectionCornerFinder(), new ConfidenceCornerFinder(),
    };

    /** The top left corner of the page's bounding box in the photo. */
    public final Point2 origin = new Point2();

    /** Where the mask starts, from origin. */
    public int offsetX;
    public int offsetY;

    /** The page pixels found by locate (1), or null when the point is on no page. */
    private GrayU8 region;
    private int width;
    private int height;

    /**
     * Grows the light region around (x, y): the connected pixels at least three quarters as light
     * as the point. A region that reaches the photo's border is not a whole page and is dropped.
     */
    public void locate(final int x, final int y) {
        luminance = BlurImageOps.mean(image, null, 2, null);
        region = null;
        if (!luminance.isInBounds(x, y)) {
            return;
        }
        final int threshold = luminance.get(x, y) * 3 / 4;
        final GrayU8 grown = new GrayU8(image.width, image.height);
        final int[] queue = new int[image.width * image.height];
        int head = 0;
        int tail = 0;
        int minX = x, minY = y, maxX = x, maxY = y;
        queue[tail++] = y * image.width + x;
        grown.set(x, y, 1);
        while (head < tail) {
            final int px = queue[head] % image.width;
            final int py = queue[head++] / image.width;
            if (px == 0 || py == 0 || px == image.width - 1 || py == image.height - 1) {
                return;
            }
            minX = Math.min(minX, px);
            minY = Math.min(minY, py);
            maxX = Math.max(maxX, px);
            maxY = Math.max(maxY, py);
            final int[] next = {px - 1, py, px + 1, py, px, py - 1, px, py + 1};
            for (int i = 0; i < next.length; i += 2) {
                if (grown.get(next[i], next[i + 1]) == 0 && luminance.get(next[i], next[i + 1]) >= threshold) {
                    grown.set(next[i], next[i + 1], 1);
                    queue[tail++] = next[i + 1] * image.width + next[i];
                }
            }
        }
        region = grown;
        origin.set(minX, minY);
        width = maxX - minX + 1;
        height = maxY - minY + 1;
    }

    /**
     * The mask of the page that locate found at (x, y), or null when there is none.
     */
    public GrayU8 segment(final int x, final int y) {
        if (region == null || !region.isInBounds(x, y) || region.get(x, y) == 0) {
            return null;
        }
        offsetX = -MARGIN;
        offsetY = -MARGIN;
        final GrayU8 page = new GrayU8(width + 2 * MARGIN, height + 2 * MARGIN);
        for (int py = 0; py < height; py++) {
            for (int px = 0; px < width; px++) {
                if (region.get((int) origin.x + px, (int) origin.y + py) != 0) {
                    page.set(px + MARGIN, py + MARGIN, 255);
                }
            }
        }
        return page;
    }

    /** Names a debug image of the detection in the log (debug mode only). */
    public static void debugImage(final String name) {
        if (WhitePageLibrary.instance().debug) {
            System.out.println("WHITEPAGE debug image : " + name);
        }
    }

    /** The window in which CornerRefiner looks around each corner, for a photo this wide. */
    public static int refinementRadius(final int imageWidth) {
        return Math.max(4, imageWidth / 80);
    }
}
