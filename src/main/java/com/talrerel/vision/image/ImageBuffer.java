package com.talrerel.vision.image;

import boofcv.struct.image.GrayU8;

import java.nio.ByteBuffer;

/**
 * A photo held as its colour pixels and as a grey image for the detection.
 */
public final class ImageBuffer implements PixelSource {

    /** The grey level of each pixel: the mean of its red, green and blue. */
    public final GrayU8 image;

    private final int[] pixels;

    public ImageBuffer(final int width, final int height) {
        image = new GrayU8(width, height);
        pixels = new int[width * height];
    }

    /**
     * Reads the pixels row by row from the top: four bytes a pixel (RGBA) when rgba is set, else
     * three (RGB).
     */
    public void load(final ByteBuffer data, final boolean rgba) {
        final int step = rgba ? 4 : 3;
        for (int i = 0, offset = data.position(); i < pixels.length; i++, offset += step) {
            final int r = data.get(offset) & 0xff;
            final int g = data.get(offset + 1) & 0xff;
            final int b = data.get(offset + 2) & 0xff;
            final int a = rgba ? data.get(offset + 3) & 0xff : 0xff;
            pixels[i] = r | g << 8 | b << 16 | a << 24;
            image.data[i] = (byte) ((r + g + b) / 3);
        }
    }

    @Override
    public int width() {
        return image.width;
    }

    @Override
    public int height() {
        return image.height;
    }

    @Override
    public int pixel(final int x, final int y) {
        return pixels[y * image.width + x];
    }
}
