/*
 * Picks four corner points from a binary image: white pixels with at least one non-white
 * 4-neighbour become edge pixels, each edge pixel gets a white-density score over a square window,
 * a second pass turns that into a risk value, and the four lowest-risk edge pixels are taken one
 * after another. After each pick the surrounding window is cleared from the edge map, so the next
 * pick lands elsewhere. Results are written into the caller's four-slot array.
 */
package com.talrerel.corners.finder;

import boofcv.struct.image.GrayU8;
import com.talrerel.vision.geometry.Point2;

/** Finds corners as the edge pixels with the lowest risk value around them. */
public final class ConfidenceCornerFinder extends CornerFinder {

    @Override
    public final boolean detect(final GrayU8 input, final Point2[] out_corners) {
        // The array must hold exactly four slots; anything else, including null, throws an Error
        // instead of returning false.
        if (out_corners == null || out_corners.length != 4) {
            throw new Error("FindCornersByConfidence: corners must be an array of size 4");
        }

        // The window half-size is a third of the shorter side, e.g. 66 for a 300x200 image, and
        // the window loops below run from -66 to 65.
        final int neighbor_radius = Math.min(input.getHeight(), input.getWidth()) / 3;

        final GrayU8 main_buffer_image = new GrayU8(input.getWidth(), input.getHeight());

        for (int y = 0; y < main_buffer_image.getHeight(); ++y) {
            for (int x = 0; x < main_buffer_image.getWidth(); ++x) {
                main_buffer_image.set(x, y, input.get(x, y));
            }
        }

        // find edges in main_buffer_image

        final GrayU8 secondary_buffer_image = main_buffer_image.clone();
        // Only interior pixels are rewritten here; the outer rows and columns keep the cloned
        // input values, so a 255 pixel on the image border stays marked as an edge.
        for (int y = 1; y < main_buffer_image.getHeight() - 1; ++y) {
            for (int x = 1; x < main_buffer_image.getWidth() - 1; ++x) {
                final int pixel = main_buffer_image.get(x, y);
                if (pixel == 255 && (main_buffer_image.get(x - 1, y) != 255 || main_buffer_image.get(x, y - 1) != 255
                                || main_buffer_image.get(x + 1, y) != 255 || main_buffer_image.get(x, y + 1) != 255)) {
                    secondary_buffer_image.set(x, y, 255);
                } else {
                    secondary_buffer_image.set(x, y, 0);
                }
            }
        }

        // Convolve main_buffer_image with neighborhood

        final GrayU8 third_buffer_image = new GrayU8(input.getWidth(), input.getHeight());
        for (int y = 0; y < main_buffer_image.getHeight(); ++y) {
            for (int x = 0; x < main_buffer_image.getWidth(); ++x) {
                // Only edge pixels get a density; every other pixel stays 0 in the new image.
                if (secondary_buffer_image.unsafe_get(x, y) == 255) {
                    final int y_radius = neighbor_radius;
                    final int x_radius = neighbor_radius;
                    int white_count = 0;
                    for (int y_neighbor = -y_radius; y_neighbor < y_radius; ++y_neighbor) {
                        for (int x_neighbor = -x_radius; x_neighbor < x_radius; ++x_neighbor) {
                            final int x_offset = x + x_neighbor;
                            final int y_offset = y + y_neighbor;
                            if (x_offset >= 0 && x_offset < secondary_buffer_image.getWidth() && y_offset >= 0
                                            && y_offset < secondary_buffer_image.getHeight()) {
                                if (main_buffer_image.unsafe_get(x_offset, y_offset) == 255) {
                                    ++white_count;
                                }
                            }
                        }
                    }
                    // Scales the white count to 0..255 against a (2r+1)^2 window; with r = 66 and
                    // 8844 white pixels, 8844*255/17689 truncates to 127.
                    third_buffer_image.set(x, y,
                                    (int) (white_count * 255 / Math.pow(x_radius * 2 + 1, 2)));
                }
            }
        }

        final GrayU8 risk_image = new GrayU8(input.getWidth(), input.getHeight());
        float risk;
        // convolve the density image with neighborhood
        for (int y = 0; y < main_buffer_image.getHeight(); ++y) {
            for (int x = 0; x < main_buffer_image.getWidth(); ++x) {
                if (secondary_buffer_image.unsafe_get(x, y) == 255) {
                    risk = 0;
                    for (int y_neighbor = -neighbor_radius; y_neighbor < neighbor_radius; ++y_neighbor) {
                        for (int x_neighbor = -neighbor_radius; x_neighbor < neighbor_radius; ++x_neighbor) {
                            final int x_offset = x + x_neighbor;
                            final int y_offset = y + y_neighbor;

                            if (x_offset >= 0 && x_offset < secondary_buffer_image.getWidth() && y_offset >= 0
                                            && y_offset < secondary_buffer_image.getHeight()) {
                                risk += third_buffer_image.unsafe_get(x, y) / 255.0f;
                            }
                        }
                    }
                    // Risk is normalized the same way as density and stored as an 8-bit value, so
                    // the search below compares integers in 0..255.
                    risk_image.set(x, y, (int) (risk * 255.0f / Math.pow(neighbor_radius * 2 + 1, 2)));
                }
            }
        }

        for (int i = 0; i < 4; ++i) {
            // Starts above any 8-bit risk so the first edge pixel always replaces it; if no edge
            // pixel remains, the corner falls back to (0,0).
            float minimum_risk = 99999;
            int lowest_risk_pos_x = 0;
            int lowest_risk_pos_y = 0;

            // find lowest risk pixel on an edge
            for (int y = 0; y < main_buffer_image.getHeight(); ++y) {
                for (int x = 0; x < main_buffer_image.getWidth(); ++x) {
                    if (secondary_buffer_image.unsafe_get(x, y) == 255) {
                        final float curr_risk = risk_image.unsafe_get(x, y);

                        // Strict less-than keeps the first minimum in row-major order when risks
                        // tie.
                        if (curr_risk < minimum_risk) {
                            lowest_risk_pos_x = x;
                            lowest_risk_pos_y = y;
                            minimum_risk = curr_risk;
                        }
                    }
                }
            }

            // invalidate corner pixel neighbors
            for (int y = -neighbor_radius; y < neighbor_radius; ++y) {
                for (int x = -neighbor_radius; x < neighbor_radius; ++x) {
                    final int x_pos = lowest_risk_pos_x + x;
                    final int y_pos = lowest_risk_pos_y + y;

                    if (x_pos >= 0 && x_pos < secondary_buffer_image.getWidth() && y_pos >= 0
                                    && y_pos < secondary_buffer_image.getHeight()) {
                        // Clearing the window in the edge map removes these pixels from later
                        // passes; risk_image itself is left unchanged.
                        secondary_buffer_image.set(x_pos, y_pos, 0);

                    }
                }
            }

            // Existing Point2 objects in the caller's array are reused and overwritten; only null
            // slots get a new instance.
            if (out_corners[i] == null) {
                out_corners[i] = new Point2();
            }

            out_corners[i].set(lowest_risk_pos_x, lowest_risk_pos_y);
        }

        return true;
    }

}
