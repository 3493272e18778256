package com.talrerel.corners;

import com.talrerel.vision.geometry.Point2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * Puts four corners in a consistent order around their centroid.
 */
public final class CornerOrder {
    
    /**
     * Compute the centroid.
     * 
     * @param corners
     *            The input corners.
     * @return The centroid coordinates.
     */
    private static Point2 centroid(final Point2[] corners) {
        // Sums are kept in float, so an empty array yields NaN coordinates instead of throwing.
        float c_x = 0;
        float c_y = 0;

        for (int i = 0; i < corners.length; i++) {
            final Point2 p = corners[i];
            c_x += p.x;
            c_y += p.y;
        }

        c_x /= corners.length;
        c_y /= corners.length;

        return new Point2(c_x, c_y);
    }

    /**
     * Computes the corner order.
     * 
     * @param corners
     *            The input corners, in arbitrary order.
     */
    public static void sortCorners(final Point2[] corners) {
        // The corners are copied to a list so the sort does not touch the caller's array until the
        // write-back below. Indices 0 to 3 are read, so fewer than four points throws.
        final ArrayList l = new ArrayList();

        for (final Point2 p : corners) {
            l.add(p);
        }

        // Get the centroid
        final Point2 center = centroid(corners);
        // Sort them
        Collections.sort(l, new CornerComparator(center));

        // Rotate so that the first side is the shorter one
        if (((Point2) l.get(0)).distance((Point2) l.get(1)) > ((Point2) l.get(0))
                .distance((Point2) l.get(3))) {
            // The cyclic order is shifted back by one so that the side from corners[0] to
            // corners[1] is the shorter of the two sides meeting at the first sorted point. For
            // example, if side 0-1 is 10 long and side 0-3 is 4 long, the old point 3 becomes
            // first.
            corners[0] = (Point2) l.get(3);
            corners[1] = (Point2) l.get(0);
            corners[2] = (Point2) l.get(1);
            corners[3] = (Point2) l.get(2);
        } else {
            corners[0] = (Point2) l.get(0);
            corners[1] = (Point2) l.get(1);
            corners[2] = (Point2) l.get(2);
            corners[3] = (Point2) l.get(3);
        }
    }

    /**
     * Orders points by their angle around a reference point.
     */
    private static final class CornerComparator implements Comparator {

        /** The reference point. **/
        private Point2 reference;

        @Override
        public final int compare(final Object o1, final Object o2) {

            final Point2 p1 = (Point2) o1;
            final Point2 p2 = (Point2) o2;

            boolean result = false;

            // A point with x at or right of the reference sorts after a point left of it.
            if (p1.x - reference.x >= 0 && p2.x - reference.x < 0) {
                result = true;
            } else if (p1.x - reference.x < 0 && p2.x - reference.x >= 0) {
                result = false;
            } else if (p1.x - reference.x == 0 && p2.x - reference.x == 0) {
                // Both points lie on the vertical through the reference, so they are ordered by y
                // alone.
                if (p1.y - reference.y >= 0 || p2.y - reference.y >= 0) {
                    result = p1.y > p2.y;
                } else {
                    result = p2.y > p1.y;
                }
            }

            else {
                // compute the cross product of vectors (reference -> p1) x
                // (reference -> p2)
                final int det = (int) ((p1.x - reference.x) * (p2.y - reference.y) - (p2.x - reference.x)
                        * (p1.y - reference.y));

                if (det < 0) {
                    result = true;
                } else if (det > 0) {
                    result = false;
                } else {
                    // p1 and p2 are on the same line from the center
                    // check which point is closer to the center
                    final int d1 = (int) ((p1.x - reference.x)
                            * (p1.x - reference.x) + (p1.y - reference.y)
                            * (p1.y - reference.y));

                    final int d2 = (int) ((p2.x - reference.x)
                            * (p2.x - reference.x) + (p2.y - reference.y)
                            * (p2.y - reference.y));

                    result = d1 > d2;
                }

            }

            return result ? 1 : -1;

        }

        public CornerComparator(final Point2 reference) {
            this.reference = reference;
        }
    }

}
