package com.talrerel.vision.image;

/**
 * An image read pixel by pixel.
 */
public interface PixelSource {

    int width();

    int height();

    /** The pixel at (x, y), rows going down: red in the low byte, then green, blue and alpha. */
    int pixel(int x, int y);
}
