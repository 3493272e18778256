package com.talrerel.vision.detection.page;

import boofcv.struct.image.GrayU8;
import com.talrerel.vision.geometry.Point2;

/**
 * Moves each corner to the point of the photo where the edges around it meet, to a fraction of a
 * pixel.
 */
public final class CornerRefiner {

    private CornerRefiner() {
    }

    /**
     * Refines the corners in place in the photo of the white page library's detector. A corner is
     * left where it is when the edges around it give no single point within radius of it.
     */
    public static void refine(final Point2[] corners, final int radius) {
        final GrayU8 image = WhitePageLibrary.instance().detector.image;
        for (final Point2 corner : corners) {
            float qx = corner.x;
            float qy = corner.y;
            for (int iteration = 0; iteration < 10; iteration++) {
                // every gradient in the window points across an edge through the corner: the
                // corner is the point q with g . (p - q) = 0 for all of them, in least squares
                double a = 0, b = 0, c = 0, bx = 0, by = 0;
                final int cx = Math.round(qx);
                final int cy = Math.round(qy);
                for (int y = Math.max(1, cy - radius); y <= Math.min(image.height - 2, cy + radius); y++) {
                    for (int x = Math.max(1, cx - radius); x <= Math.min(image.width - 2, cx + radius); x++) {
                        final double gx = (image.get(x + 1, y) - image.get(x - 1, y)) / 2.0;
                        final double gy = (image.get(x, y + 1) - image.get(x, y - 1)) / 2.0;
                        a += gx * gx;
                        b += gx * gy;
                        c += gy * gy;
                        bx += gx * gx * x + gx * gy * y;
                        by += gx * gy * x + gy * gy * y;
                    }
                }
                final double det = a * c - b * b;
                if (det <= 1e-6 * (a + c) * (a + c)) {
                    break;
                }
                final float nx = (float) ((c * bx - b * by) / det);
                final float ny = (float) ((a * by - b * bx) / det);
                if (Math.hypot(nx - corner.x, ny - corner.y) > radius) {
                    break;
                }
                final boolean settled = Math.hypot(nx - qx, ny - qy) < 0.01;
                qx = nx;
                qy = ny;
                if (settled) {
                    break;
                }
            }
            corner.set(qx, qy);
        }
    }
}
