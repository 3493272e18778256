package com.talrerel.corners.finder;

import a.f.f.l;
import com.talrerel.vision.detection.corners.DebugLog;
import com.talrerel.vision.geometry.Point2;

import c.e.a.f;

import java.util.ArrayList;
import java.util.List;

/** Finds corners as the intersections of the lines detected in an image. */
public final class LineIntersectionCornerFinder extends CornerFinder {

    @Override
    public final boolean detect(final l input, final Point2[] out_corners) {
        boolean result = false;

        final a.f.f.b_2 local_input = a.c.a.a_2.a((l) input.f());

        final List lines = a.d.a.a.a.b_2.a(new a.d.a.a.a.a_2(), a.f.f.b_2.class, a.f.f.b_2.class)
                        .a(local_input);
        if (DebugLog.instance().enabled) {
            final DebugLog debug_log = DebugLog.instance();
            final Object[] debug_data = {input, lines};
            debug_log.log("lines");
        }

        // Get line intersection
        final List vertex_points = new ArrayList();
        for (int i = 0; i < lines.size(); i++) {
            final c.e.a.b_2 line1 = (c.e.a.b_2) lines.get(i);
            // j starts at i+1, so each pair of lines is intersected once.
            for (int j = i + 1; j < lines.size(); j++) {
                final c.e.a.b_2 line2 = (c.e.a.b_2) lines.get(j);

                final Point2 out_value = new Point2();

                // Transform our lines into graphics lines
                final c.e.b.a_2 line1_point1 = new c.e.b.a_2(line1.c(), line1.d());
                final c.e.b.a_2 line1_point2 = new c.e.b.a_2(line1.c() + line1.a(), line1.d()
                                + line1.b());
                final c.e.b.a_2 line2_point1 = new c.e.b.a_2(line2.c(), line2.d());
                final c.e.b.a_2 line2_point2 = new c.e.b.a_2(line2.c() + line2.a(), line2.d()
                                + line2.b());

                final f graphics_line_1 = new f(line1_point1, line1_point2);
                final f graphics_line_2 = new f(line2_point1, line2_point2);

                // Get the intersection
                final c.e.b.a_2 w1 = graphics_line_1.a();
                final c.e.b.a_2 w2 = graphics_line_1.b();
                final c.e.b.a_2 z1 = graphics_line_2.a();
                final c.e.b.a_2 z2 = graphics_line_2.b();

                // This is the determinant form of a two-line intersection. Parallel lines make the
                // denominator 0, which gives Infinity or NaN.
                final float w12_by_det = (w1.b * w2.c - w1.c * w2.b);
                final float z12_by_det = (z1.b * z2.c - z1.c * z2.b);
                final float denominator = (w1.b - w2.b) * (z1.c - z2.c) - (w1.c - w2.c) * (z1.b - z2.b);
                final float intersect_x = ((w12_by_det * (z1.b - z2.b)) - ((w1.b - w2.b) * z12_by_det))
                                / denominator;
                final float intersect_y = ((w12_by_det * (z1.c - z2.c)) - ((w1.c - w2.c) * z12_by_det))
                                / denominator;

                final c.e.b.a_2 result_vertex = new c.e.b.a_2(intersect_x, intersect_y);
                out_value.set(result_vertex.b, result_vertex.c);

                // Intersections outside 0..d() or 0..e() are dropped. The bounds are inclusive.
                if (result_vertex.b < 0 || result_vertex.b > input.d() || result_vertex.c < 0
                                || result_vertex.c > input.e()) {
                    continue;
                }

                vertex_points.add(new Point2(out_value.x, out_value.y));
            }
        }

        // Remove duplicated points, ignoring points closer than 10 pixels
        final List points_to_remove = new ArrayList();
        // Every later point within 10 of an earlier one is queued, so chains collapse. For points
        // at x = 0, 8 and 16 on one line, both 8 and 16 are removed, although 16 is 16 away from
        // 0.
        for (int i = 0; i < vertex_points.size(); i++) {
            final Point2 point1 = (Point2) vertex_points.get(i);
            for (int j = i + 1; j < vertex_points.size(); j++) {
                final Point2 point2 = (Point2) vertex_points.get(j);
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
                // The list's own Point2 objects replace the caller's entries.
                out_corners[i] = (Point2) vertex_points.get(i);
            }
            result = true;
        }

        return result;
    }
}
