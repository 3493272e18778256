/*
 * Forwards touch events to a lazily made gesture listener, but only while the shared render state
 * is in the subclass's mode, and collects each press, drag and release as a list of view-pixel
 * points. touchDown starts a new path and passes the press on, touchDragged adds points, and
 * touchUp passes the release on and hands the path to onPathPoints. A mode change drops any
 * partial path. release takes the screen out of the multiplexer and disposes of the listener.
 */
package com.talrerel.osmose.visualization.gdxengine.input;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.InputAdapter;
import com.badlogic.gdx.InputMultiplexer;
import com.badlogic.gdx.math.Vector2;
import com.talrerel.osmose.ar.session.ArData;
import com.talrerel.osmose.visualization.gdxengine.layout.RenderModeListener;
import com.talrerel.osmose.visualization.gdxengine.layout.RenderState;
import com.talrerel.osmose.visualization.gdxengine.layout.ViewListener;
import com.badlogic.gdx.graphics.Pixmap;

import java.util.ArrayList;
import java.util.List;

/**
 * A screen of the engine that takes the touch input while the engine is in its render mode: each
 * press goes to its touch listener, and each drag is gathered into a path handed over on release.
 */
public abstract class AbstractInputScreen extends InputAdapter implements ViewListener, RenderModeListener {
  protected final InputMultiplexer inputMultiplexer;
  protected final RenderState renderState;
  private GestureListener touchListener;
  /**
   * A new list is assigned on each press, release and mode change rather than the old one being
   * cleared, so a list already handed to onPathPoints keeps its points.
   */
  private List<Vector2> path = new ArrayList<>();
  /** The page shown by the screen: its picture and its name. */
  public Pixmap page;
  public String pageName;

  protected AbstractInputScreen(final InputMultiplexer inputMultiplexer, final RenderState renderState) {
    this.inputMultiplexer = inputMultiplexer;
    this.renderState = renderState;
  }

  protected abstract RenderState.RenderMode getRenderMode();

  protected abstract void onAttach();

  public abstract GestureListener createTouchListener();

  public void loadPixmap(final Pixmap pixmap) {
    page = pixmap;
  }

  public void loadPage(final String name) {
    pageName = name;
  }

  @Override
  public void onModeChanged(final RenderState.RenderMode oldMode, final RenderState.RenderMode newMode) {
    path = new ArrayList<>();
  }

  @Override
  public void onModeChangedWithOptions(final RenderState.RenderMode oldMode, final RenderState.RenderMode newMode, final ArData arData) {}

  @Override
  public void reset() {}

  /** A finished drag path, in view pixels. */
  public void onPathPoints(final List<Vector2> points) {}

  private boolean active() {
    // With a null render state the screen stays inactive, and each event returns false so it can
    // reach later processors.
    return renderState != null && renderState.mode == getRenderMode();
  }

  private GestureListener listener() {
    // The listener is made on first use, and onAttach runs right after it, once per listener; the
    // viewport size is set again on every call so it follows resizes.
    if (touchListener == null) {
      touchListener = createTouchListener();
      onAttach();
    }
    touchListener.viewportSize.set(Gdx.graphics.getWidth(), Gdx.graphics.getHeight());
    return touchListener;
  }

  @Override
  public boolean touchDown(final int screenX, final int screenY, final int pointer, final int button) {
    if (!active()) {
      return false;
    }
    path = new ArrayList<>();
    path.add(new Vector2(screenX, screenY));
    listener().onTouchDown(pointer, new Vector2(screenX, screenY));
    return true;
  }

  @Override
  public boolean touchDragged(final int screenX, final int screenY, final int pointer) {
    if (!active()) {
      return false;
    }
    path.add(new Vector2(screenX, screenY));
    return true;
  }

  @Override
  public boolean touchUp(final int screenX, final int screenY, final int pointer, final int button) {
    if (!active()) {
      return false;
    }
    listener().onTouchUp(pointer);
    // A tap without a drag leaves one point and gives no path; a press at (10,10) plus one drag to
    // (12,15) gives two points and is passed on.
    if (path.size() > 1) {
      onPathPoints(path);
    }
    path = new ArrayList<>();
    return true;
  }

  /** Leaves the input: no more events reach the screen. */
  public void release() {
    inputMultiplexer.removeProcessor(this);
    if (touchListener != null) {
      touchListener.dispose();
      // Clearing the field means a later listener() call builds and attaches a fresh listener.
      touchListener = null;
    }
  }
}
