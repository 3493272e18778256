package com.talrerel.osmose.visualization.gdxengine.pagetouch;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.InputMultiplexer;
import com.badlogic.gdx.math.Vector2;
import com.talrerel.utils.events.EventStream;
import com.talrerel.osmose.visualization.gdxengine.input.AbstractInputScreen;
import com.talrerel.osmose.visualization.gdxengine.input.GestureListener;
import com.talrerel.osmose.visualization.gdxengine.layout.RenderState;

import java.util.ArrayList;
import java.util.List;

public final class WhitePageView extends AbstractInputScreen implements TapListener.TapCallback {
  public EventStream<PixelPoint> tapPoints;
  public EventStream<List<Vector2>> pathPoints;

  public WhitePageView(
      final InputMultiplexer inputMultiplexer,
      final RenderState renderState) {
    super(inputMultiplexer, renderState);
    // The screen registers itself so the multiplexer passes it input events.
    inputMultiplexer.addProcessor(this);
    tapPoints = new EventStream<>();
    pathPoints = new EventStream<>();
  }

  @Override
  protected final RenderState.RenderMode getRenderMode() {
    return RenderState.RenderMode.RENDER_MODE_WHITE_PAGE;
  }

  @Override
  public final void release() {
    super.release();
    // Streams become null after release; onTap and onPathPoints check for null, so events arriving
    // later are dropped.
    if (tapPoints != null) tapPoints.clear();
    tapPoints = null;
    if (pathPoints != null) pathPoints.clear();
    pathPoints = null;
  }

  @Override
  protected final void onAttach() {
  }

  @Override
  public final GestureListener createTouchListener() {
    // Each call returns a new listener that sends taps back into onTap.
    return new TapListener(this);
  }

  /**
   * A point of the view (rows going down) on the page's photo, which the view shows over its whole
   * size: in photo pixels, rows going up.
   */
  private Vector2 toPhoto(final float x, final float y) {
    return new Vector2(x * page.getWidth() / Gdx.graphics.getWidth(),
        page.getHeight() - 1 - y * page.getHeight() / Gdx.graphics.getHeight());
  }

  @Override
  public final void onTap(final PixelPoint pixelPoint) {
    // Before its photo is loaded, the view shows no page to find.
    if (page == null) return;
    final Vector2 photo = toPhoto(pixelPoint.pixelX, pixelPoint.pixelY);
    if (tapPoints != null) tapPoints.emit(new PixelPoint((int) photo.x, (int) photo.y));
  }

  @Override
  public final void onPathPoints(List<Vector2> vector2s) {
    // The base handling runs before subscribers receive the path, in photo pixels.
    super.onPathPoints(vector2s);
    if (page == null) return;
    final List<Vector2> photoPoints = new ArrayList<>();
    for (final Vector2 point : vector2s) {
      photoPoints.add(toPhoto(point.x, point.y));
    }
    if (pathPoints != null) pathPoints.emit(photoPoints);
  }
}
