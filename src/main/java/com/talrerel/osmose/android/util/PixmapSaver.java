package com.talrerel.osmose.android.util;

import android.graphics.Bitmap;

import com.badlogic.gdx.graphics.Pixmap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;

/**
 * Writes the engine's pixmaps (RGBA8888, as screenshots and captures come) to image files.
 */
public final class PixmapSaver {

	private PixmapSaver() {
	}

	/**
	 * Saves the pixmap as directory/name, a PNG when png is set, else a JPEG.
	 *
	 * @return The written file, or null when it could not be written.
	 */
	public static File save(final Pixmap pixmap, final File directory, final String name, final boolean png) {
		final Bitmap bitmap = Bitmap.createBitmap(pixmap.getWidth(), pixmap.getHeight(), Bitmap.Config.ARGB_8888);
		final ByteBuffer pixels = pixmap.getPixels();
		pixels.rewind();
		bitmap.copyPixelsFromBuffer(pixels);
		pixels.rewind();
		if (!directory.isDirectory() && !directory.mkdirs()) {
			return null;
		}
		final File file = new File(directory, name);
		try (OutputStream out = new FileOutputStream(file)) {
			bitmap.compress(png ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 95, out);
			return file;
		} catch (final IOException e) {
			return null;
		} finally {
			bitmap.recycle();
		}
	}

	/** Saves a photo as a JPEG file. */
	public static void save(final Bitmap bitmap, final File file) {
		try (OutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
		} catch (final IOException e) {
			throw new IllegalStateException("The photo could not be written: " + file, e);
		}
	}
}
