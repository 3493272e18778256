/*
 * Thresholds the image at its Otsu level and runs a polygon detector limited to four-sided shapes,
 * then copies the vertices of the first polygon found into the caller's array. Returns false and
 * leaves the array untouched when no polygon is found.
 */
package com.talrerel.corners.finder;

import boofcv.alg.filter.binary.GThresholdImageOps;
import boofcv.alg.filter.binary.ThresholdImageOps;
import boofcv.alg.shapes.polygon.BinaryPolygonDetector;
import boofcv.factory.shape.ConfigPolygonDetector;
import boofcv.factory.shape.FactoryShapeDetector;
import boofcv.struct.image.GrayU8;
import com.talrerel.vision.geometry.Point2;
import georegression.struct.point.Point2D_F64;
import georegression.struct.shapes.Polygon2D_F64;
import org.ddogleg.struct.FastQueue;

/** Finds corners from the points of a contour extracted from a thresholded image. */
public final class ContourCornerFinder extends CornerFinder {

    @Override
    public final boolean detect(final GrayU8 input, final Point2[] out_corners) {
        boolean result = false;

        final int thresh_value = GThresholdImageOps.computeOtsu(input, 0, 255);

        final GrayU8 work_image = new GrayU8(input.getWidth(), input.getHeight());
        // With down set to true, pixels at or below the threshold become foreground in the binary
        // image.
        ThresholdImageOps.threshold(input, work_image, thresh_value, true);

        final BinaryPolygonDetector<GrayU8> contour_extractor = FactoryShapeDetector.polygon(new ConfigPolygonDetector(4, 4), GrayU8.class);

        contour_extractor.process(input, work_image);
        final FastQueue<Polygon2D_F64> contours = contour_extractor.getFoundPolygons();

        if (contours.size > 0) {
            // Corners come in the detector's vertex order, not sorted, and each slot gets a fresh
            // Point2.
            final Point2D_F64[] points = contours.get(0).vertexes.data;
            for (int i = 0; i < 4; i++) {
                final Point2D_F64 point = points[i];
                out_corners[i] = new Point2((float) point.x, (float) point.y);
            }

            result = true;
        }

        return result;
    }
}
