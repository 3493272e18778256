/*
 * Detects straight lines with a polar Hough transform, intersects every pair of them, keeps the
 * intersections that fall inside the image, merges ones closer than 10 pixels, and reports success
 * only when exactly four points are left. The points are written in the order they were found, not
 * sorted around a centre, and the caller's array is changed only on success.
 */
package com.talrerel.corners.finder;

import boofcv.core.image.ConvertImage;
import boofcv.factory.feature.detect.line.ConfigHoughPolar;
import boofcv.factory.feature.detect.line.FactoryDetectLineAlgs;
import boofcv.struct.image.GrayF32;
import boofcv.struct.image.GrayU8;
import com.talrerel.vision.detection.corners.DebugLog;
import com.talrerel.vision.geometry.Point2;

import georegression.struct.line.LineParametric2D_F32;
import georegression.struct.line.LineSegment2D_F32;
import georegression.struct.point.Point2D_F32;

import java.util.ArrayList;
import java.util.List;

/** Finds corners as the intersections of the lines detected in an image. */
public final class LineIntersectionCornerFinder extends CornerFinder {

    @Override
    public final boolean detect(final GrayU8 input, final Point2[] out_corners) {
        boolean result = false;

        // The line detector works on float images, so a clone of the byte image is converted first
        // and the input itself is left as it is.
        final GrayF32 local_input = ConvertImage.convert(input.clone(), (GrayF32) null);

        // The four strongest lines, at least 30 votes each: the sides of a page.
        final List lines = FactoryDetectLineAlgs.houghPolar(new ConfigHoughPolar(30, 4), GrayF32.class, GrayF32.class)
                        .detect(local_input);
        if (DebugLog.instance().enabled) {
            final DebugLog debug_log = DebugLog.instance();
            final Object[] debug_data = {input, lines};
            debug_log.log("lines");
        }

        // Get line intersection
        final List vertex_points = new ArrayList();
        for (int i = 0; i < lines.size(); i++) {
            final LineParametric2D_F32 line1 = (LineParametric2D_F32) lines.get(i);
            // Starting j at i + 1 visits each unordered pair once, so four lines give six
            // candidate intersections.
            for (int j = i + 1; j < lines.size(); j++) {
                final LineParametric2D_F32 line2 = (LineParametric2D_F32) lines.get(j);

                final Point2 out_value = new Point2();

                // Transform our lines into graphics lines
                final Point2D_F32 line1_point1 = new Point2D_F32(line1.getX(), line1.getY());
                // A second point one direction step along the line turns each parametric line into
                // two points for the two-point intersection formula.
                final Point2D_F32 line1_point2 = new Point2D_F32(line1.getX() + line1.getSlopeX(), line1.getY()
                                + line1.getSlopeY());
                final Point2D_F32 line2_point1 = new Point2D_F32(line2.getX(), line2.getY());
                final Point2D_F32 line2_point2 = new Point2D_F32(line2.getX() + line2.getSlopeX(), line2.getY()
                                + line2.getSlopeY());

                final LineSegment2D_F32 graphics_line_1 = new LineSegment2D_F32(line1_point1, line1_point2);
                final LineSegment2D_F32 graphics_line_2 = new LineSegment2D_F32(line2_point1, line2_point2);

                // Get the intersection
                final Point2D_F32 w1 = graphics_line_1.getA();
                final Point2D_F32 w2 = graphics_line_1.getB();
                final Point2D_F32 z1 = graphics_line_2.getA();
                final Point2D_F32 z2 = graphics_line_2.getB();

                final float w12_by_det = (w1.x * w2.y - w1.y * w2.x);
                final float z12_by_det = (z1.x * z2.y - z1.y * z2.x);
                // Determinant form of two-line intersection. Example: w1=(0,0), w2=(1,0),
                // z1=(5,0), z2=(5,1) give w12=0, z12=5 and denominator=1, so x=(0*0-(-1)*5)/1=5
                // and y=(0*(-1)-0*5)/1=0, the point (5,0).
                final float denominator = (w1.x - w2.x) * (z1.y - z2.y) - (w1.y - w2.y) * (z1.x - z2.x);
                final float intersect_x = ((w12_by_det * (z1.x - z2.x)) - ((w1.x - w2.x) * z12_by_det))
                                / denominator;
                final float intersect_y = ((w12_by_det * (z1.y - z2.y)) - ((w1.y - w2.y) * z12_by_det))
                                / denominator;

                final Point2D_F32 result_vertex = new Point2D_F32(intersect_x, intersect_y);
                out_value.set(result_vertex.x, result_vertex.y);

                // Bounds are inclusive, so a point exactly on the right or bottom edge, with x
                // equal to the width, is kept.
                if (result_vertex.x < 0 || result_vertex.x > input.getWidth() || result_vertex.y < 0
                                || result_vertex.y > input.getHeight()) {
                    continue;
                }

                vertex_points.add(new Point2(out_value.x, out_value.y));
            }
        }

        // Remove duplicated points, ignoring points closer than 10 pixels
        final List points_to_remove = new ArrayList();
        for (int i = 0; i < vertex_points.size(); i++) {
            final Point2 point1 = (Point2) vertex_points.get(i);
            for (int j = i + 1; j < vertex_points.size(); j++) {
                final Point2 point2 = (Point2) vertex_points.get(j);
                // For every pair closer than 10 pixels the later point is queued, so each cluster
                // keeps the point found first.
                if (point1.distance(point2) < 10.0f) {
                    points_to_remove.add(point2);
                }
            }
        }
        for (final Point2 point : (List<Point2>) points_to_remove) {
            vertex_points.remove(point);
        }

        // if we have 4 points, we have corners
        if (vertex_points.size() == 4) {
            for (int i = 0; i < 4; i++) {
                out_corners[i] = (Point2) vertex_points.get(i);
            }
            result = true;
        }

        return result;
    }
}
