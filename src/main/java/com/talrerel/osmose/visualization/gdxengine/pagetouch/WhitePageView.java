package com.talrerel.osmose.visualization.gdxengine.pagetouch;

import com.badlogic.gdx.InputMultiplexer;
import com.badlogic.gdx.math.Vector2;
import com.talrerel.utils.events.EventStream;
import com.talrerel.osmose.visualization.gdxengine.input.AbstractInputScreen;
import com.talrerel.osmose.visualization.gdxengine.input.GestureListener;
import com.talrerel.osmose.visualization.gdxengine.layout.RenderState;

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

  @Override
  public final void onTap(final PixelPoint pixelPoint) {
    if (tapPoints != null) tapPoints.emit(pixelPoint);
  }

  @Override
  public final void onPathPoints(List<Vector2> vector2s) {
    // The base handling runs before subscribers receive the same list instance.
    super.onPathPoints(vector2s);
    if (pathPoints != null) pathPoints.emit(vector2s);
  }
}
