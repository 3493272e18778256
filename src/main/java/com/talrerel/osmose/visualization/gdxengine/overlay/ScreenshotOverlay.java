package com.talrerel.osmose.visualization.gdxengine.overlay;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.utils.Array;
import com.talrerel.osmose.visualization.gdxengine.capture.ScreenshotTarget;
import com.talrerel.osmose.visualization.gdxengine.screen.PartChooserScreen;

import java.nio.ByteBuffer;

/**
 * The text drawn over a configurator screenshot: numbered lines (title, subtitle and details each),
 * shown or hidden together, a date and a footer. As the screenshot's target, it puts them on the
 * shot's pixels and hands the shot on as the plain target does.
 */
public final class ScreenshotOverlay implements ScreenshotTarget {

  /** One line of the overlay; a part never set stays null. */
  public static final class Line {
    public String title;
    public String subtitle;
    public String details;
  }

  public final Array<Line> lines = new Array<>();
  public boolean linesVisible = true;
  public String date;
  public String footer;

  public void setLinesVisible(final boolean visible) {
    linesVisible = visible;
  }

  public void setTitle(final int index, final String title) {
    line(index).title = title;
  }

  public void setSubtitle(final int index, final String subtitle) {
    line(index).subtitle = subtitle;
  }

  public void setDetails(final int index, final String details) {
    line(index).details = details;
  }

  public void setDate(final String date) {
    this.date = date;
  }

  public void setFooter(final String footer) {
    this.footer = footer;
  }

  /** Each line is a row (its title, subtitle and details), the date follows, the footer is at the bottom. */
  @Override
  public void onScreenshot(final Pixmap pixmap) {
    final Bitmap bitmap = Bitmap.createBitmap(pixmap.getWidth(), pixmap.getHeight(), Bitmap.Config.ARGB_8888);
    final ByteBuffer pixels = pixmap.getPixels();
    pixels.rewind();
    bitmap.copyPixelsFromBuffer(pixels);
    final Canvas canvas = new Canvas(bitmap);
    final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    paint.setColor(Color.WHITE);
    final int size = Math.max(12, pixmap.getHeight() / 30);
    paint.setTextSize(size);
    int y = 0;
    for (int index = 0; linesVisible && index < lines.size; index++) {
      final Line line = lines.get(index);
      final StringBuilder row = new StringBuilder();
      for (final String part : new String[] {line.title, line.subtitle, line.details}) {
        row.append(part == null ? "" : (row.length() > 0 ? "  " : "") + part);
      }
      canvas.drawText(row.toString(), size / 2, y += size * 3 / 2, paint);
    }
    if (date != null) {
      canvas.drawText(date, size / 2, y + size * 3 / 2, paint);
    }
    if (footer != null) {
      canvas.drawText(footer, size / 2, pixmap.getHeight() - size / 2, paint);
    }
    pixels.rewind();
    bitmap.copyPixelsToBuffer(pixels);
    pixels.rewind();
    bitmap.recycle();
    new PartChooserScreen().onScreenshot(pixmap);
  }

  /** The line at the index, adding empty lines up to it. */
  private Line line(final int index) {
    while (lines.size <= index) {
      lines.add(new Line());
    }
    return lines.get(index);
  }
}
