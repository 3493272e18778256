package com.talrerel.corners.finder;

import a.b.c.a.f;
import a.f.f.l;
import com.talrerel.vision.geometry.Point2;

/** Finds corners from the points of a contour extracted from a thresholded image. */
public final class ContourCornerFinder extends CornerFinder {

    @Override
    public final boolean detect(final l input, final Point2[] out_corners) {
        boolean result = false;

        final int thresh_value = a.b.c.a.d_2.a(input);

        final l work_image = new l(input.d(), input.e());
        f.a(input, work_image, thresh_value, true);

        final a.b.g.c.a_2 contour_extractor = a.d.d.d_2.a(new a.d.d.a_2(), l.class);

        contour_extractor.a(input, work_image);
        final org.b.e.a_2 contours = contour_extractor.a();

        // The first four entries of points become corners in stored order. Fewer than four entries
        // throws ArrayIndexOutOfBoundsException.
        if (contours.b > 0) {
            final c.e.b.b_2[] points = ((c.e.d.a_2) contours.a()).a.a;
            for (int i = 0; i < 4; i++) {
                final c.e.b.b_2 point = points[i];
                // Fresh Point2 objects replace the caller's entries, and out_corners needs at
                // least four slots.
                out_corners[i] = new Point2((float) point.a, (float) point.b);
            }

            result = true;
        }

        // When false is returned, out_corners is left as it was.
        return result;
    }
}
