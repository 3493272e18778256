package com.talrerel.osmose.visualization.gdxengine.util.search;

import com.badlogic.gdx.math.Vector3;
import com.talrerel.osmose.visualization.gdxengine.util.BoundsNodeHolder;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * State of a search in a bounds tree: the nodes found (open), the last one, those seen, and what
 * is searched for.
 */
public final class SearchState {
  public static final class Mode {
    /** The nodes whose box holds the point. */
    public static final int POINT = 1;

    private Mode() {}
  }

  public final List<BoundsNodeHolder.Node> open = new ArrayList<>();
  public BoundsNodeHolder.Node lastHit;
  public final Set<BoundsNodeHolder.Node> visited = new HashSet<>();
  public Vector3 point;
  public int mode = Mode.POINT;
}
