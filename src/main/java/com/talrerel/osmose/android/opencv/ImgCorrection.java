package com.talrerel.osmose.android.opencv;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Exposure correction of a photo: its luminance range is stretched to the full 0-255 range.
 */
public final class ImgCorrection {

	private ImgCorrection() {
	}

	/**
	 * Corrects the photo at source into a JPEG at target.
	 *
	 * @return False when the photo can't be read or the result can't be written.
	 */
	public static boolean correct(final String source, final String target) {
		final Bitmap photo = BitmapFactory.decodeFile(source);
		if (photo == null) {
			return false;
		}
		final int width = photo.getWidth();
		final int height = photo.getHeight();
		final int[] pixels = new int[width * height];
		photo.getPixels(pixels, 0, width, 0, 0, width, height);
		int min = 255;
		int max = 0;
		for (final int pixel : pixels) {
			final int luminance = (Color.red(pixel) * 299 + Color.green(pixel) * 587 + Color.blue(pixel) * 114) / 1000;
			min = Math.min(min, luminance);
			max = Math.max(max, luminance);
		}
		final float scale = max > min ? 255f / (max - min) : 1f;
		final int offset = max > min ? min : 0;
		for (int i = 0; i < pixels.length; i++) {
			final int pixel = pixels[i];
			pixels[i] = Color.argb(Color.alpha(pixel), stretch(Color.red(pixel), offset, scale),
					stretch(Color.green(pixel), offset, scale), stretch(Color.blue(pixel), offset, scale));
		}
		final Bitmap corrected = Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
		try (OutputStream out = new FileOutputStream(target)) {
			return corrected.compress(Bitmap.CompressFormat.JPEG, 95, out);
		} catch (final IOException e) {
			return false;
		}
	}

	private static int stretch(final int channel, final int offset, final float scale) {
		return Math.max(0, Math.min(255, Math.round((channel - offset) * scale)));
	}
}
