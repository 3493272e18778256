package com.talrerel.osmose.visualization.gdxengine.util;

import com.badlogic.gdx.InputAdapter;
import com.badlogic.gdx.graphics.Camera;
import com.badlogic.gdx.math.collision.Ray;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.Disposable;
import com.badlogic.gdx.utils.Timer;
import com.talrerel.osmose.visualization.gdxengine.furniture.node.SceneElement;
import com.talrerel.osmose.visualization.gdxengine.furniture.scene.ContextStore;
import com.talrerel.osmose.visualization.gdxengine.furniture.scene.SceneNode;
import com.talrerel.osmose.visualization.gdxengine.input.TouchInputController;
import com.talrerel.osmose.visualization.gdxengine.layout.HandlerRegistry;

/**
 * The scene picker: a tap (a first pointer released where it went down) casts a ray from the camera through the shown nodes, fills the store's
 * pick context with the hits by distance and offers it to the listeners in order until one takes
 * it. Pointer moves are picked again from a timer task (hover).
 */
public class TouchInputProcessor extends InputAdapter implements Disposable {
  /** Pixels a pointer may move and still count as a tap, and before a press becomes a drag. */
  public static float touchSlop = 10f;
  public static final float DRAG_TOLERANCE = 20f;
  /** Seconds between a pointer move and its hover pick. */
  private static final float HOVER_DELAY = 0.05f;

  private final Camera camera;
  private final Timer.Task hoverTask;
  private final Array<HandlerRegistry.Handler2> listeners = new Array<>();
  public TouchInputController controller;
  /** Set while a hover pick is scheduled. */
  public boolean pending;
  /** Where the first pointer went down. */
  private int downX, downY;

  public TouchInputProcessor(final Camera camera, final Timer.Task hoverTask) {
    this.camera = camera;
    this.hoverTask = hoverTask;
  }

  public static boolean isWithin(final int value, final int reference, final float tolerance) {
    return Math.abs(value - reference) <= tolerance;
  }

  public void addListener(final HandlerRegistry.Handler2 listener) {
    listeners.add(listener);
  }

  /** Picks at the screen point; true when a listener took the pick. */
  public boolean update(final int screenX, final int screenY) {
    final ContextStore.Context context = pick(screenX, screenY);
    for (final HandlerRegistry.Handler2 listener : listeners) {
      if (listener.enabled && listener.onActivate(context)) {
        return true;
      }
    }
    return false;
  }

  private ContextStore.Context pick(final int screenX, final int screenY) {
    final ContextStore.Context context = ContextStore.getInstance().context;
    context.hits.clear();
    context.nodes.clear();
    final Ray ray = camera.getPickRay(screenX, screenY);
    for (final SceneElement element : ContextStore.getInstance().nodes) {
      if (!(element instanceof SceneNode)) {
        continue;
      }
      final SceneNode node = (SceneNode) element;
      if (!node.visible || !node.pickable) {
        continue;
      }
      final float distance = node.intersect(ray);
      if (distance > 0) {
        context.hits.put(distance, node);
        context.nodes.put(node.name != null ? node.name : node, node);
      }
    }
    return context;
  }

  @Override
  public boolean touchDown(final int screenX, final int screenY, final int pointer, final int button) {
    if (pointer == 0) {
      downX = screenX;
      downY = screenY;
    }
    return false;
  }

  /** A first pointer released where it went down is a tap: it picks (a drag goes on to the camera). */
  @Override
  public boolean touchUp(final int screenX, final int screenY, final int pointer, final int button) {
    return pointer == 0 && isWithin(screenX, downX, touchSlop) && isWithin(screenY, downY, touchSlop)
        && update(screenX, screenY);
  }

  @Override
  public boolean mouseMoved(final int screenX, final int screenY) {
    if (!pending) {
      pending = true;
      Timer.schedule(hoverTask, HOVER_DELAY);
    }
    return false;
  }

  @Override
  public void dispose() {
    hoverTask.cancel();
    listeners.clear();
    controller = null;
  }
}
