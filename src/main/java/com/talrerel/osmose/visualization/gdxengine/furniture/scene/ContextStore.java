/*
 * Keeps the scene-wide lists in one instance made on first request. These are the shown nodes, the
 * item and pool arrays, the pick contexts, the markers and the shared camera. Context pairs the
 * candidates of a pick with its hits ordered by distance.
 */
package com.talrerel.osmose.visualization.gdxengine.furniture.scene;

import com.badlogic.gdx.utils.Array;
import com.talrerel.osmose.visualization.gdxengine.furniture.node.SceneElement;
import com.talrerel.osmose.visualization.gdxengine.layout.CameraController;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Process-wide store of the scene: the shown nodes, the items and pools re-attached each frame,
 * the shared camera and the pick context.
 */
public final class ContextStore {
  public static ContextStore instance;

  /** Nodes of a pick: the candidates by name, and the hits by distance. */
  public static final class Context {
    public final Map<Object, SceneNode> nodes = new HashMap<>();
    /**
     * Hits are keyed by distance, so a second hit at an equal distance replaces the first.
     */
    public final SortedMap<Float, SceneNode> hits = new TreeMap<>();

    public SceneNode firstHit() {
      // Gives the nearest hit, or null when nothing was hit.
      return hits.isEmpty() ? null : hits.get(hits.firstKey());
    }
  }

  /**
   * Iterators see a snapshot, so nodes can be added or removed while another loop walks the list.
   */
  public final CopyOnWriteArrayList<SceneElement> nodes = new CopyOnWriteArrayList<>();
  public final List<Context> contexts = new ArrayList<>();
  public final List<Object> markers = new ArrayList<>();
  public final Array<ComponentItems> items = new Array<>();
  public final Array<ComponentItems> pools = new Array<>();
  private final List<Object> targets = new ArrayList<>();
  private final List<Object> trackables = new ArrayList<>();
  public final Context context = new Context();
  public CameraController camera;

  public static ContextStore getInstance() {
    if (instance == null) {
      instance = new ContextStore();
    }
    return instance;
  }

  public static ContextStore instance() {
    return getInstance();
  }

  /**
   * These getters return the live lists, so changes made through them reach the store.
   */
  public List<Object> getTargets() {
    return targets;
  }

  public List<Object> getTrackables() {
    return trackables;
  }

  public Iterable<ComponentItems> getItems() {
    return items;
  }

  public Iterable<ComponentItems> getPools() {
    return pools;
  }
}
