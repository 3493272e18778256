package com.talrerel.osmose.visualization.gdxengine.overlay;

import com.badlogic.gdx.utils.Array;

/**
 * The text drawn over a configurator screenshot: numbered lines (title, subtitle and details each),
 * shown or hidden together, a date and a footer.
 */
public final class ScreenshotOverlay {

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

  /** The line at the index, adding empty lines up to it. */
  private Line line(final int index) {
    while (lines.size <= index) {
      lines.add(new Line());
    }
    return lines.get(index);
  }
}
