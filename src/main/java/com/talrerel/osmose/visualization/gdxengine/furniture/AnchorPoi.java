package com.talrerel.osmose.visualization.gdxengine.furniture;

import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.math.collision.BoundingBox;
import com.talrerel.core.model.poi.PoiAnchor;

import java.util.ArrayList;
import java.util.List;

/**
 * A point of interest where accessories anchor: it lists the slots (by name, then by id) that it
 * stands for.
 */
public class AnchorPoi extends PointOfInterest {

  public enum AttachmentStatus {INVALID, DETACHED, ATTACHED, MISMATCHED, DISABLED}

  /** Anchor kinds, which pick the handle's icon. */
  public static final int KIND_ANCHOR = 1, KIND_POI = 2, KIND_THEME = 3;

  public boolean zUp;
  public String type;
  public final List<String> anchorNames = new ArrayList<>();
  public final List<String> anchorIds = new ArrayList<>();
  public Matrix4 savedTransform = new Matrix4();
  public int kind = KIND_ANCHOR;
  public AttachmentStatus status = AttachmentStatus.DETACHED;
  public boolean attached;
  /** The accessory hung on the anchor, and where the anchor stands with none. */
  public LayeredRepresentation attachedTo;
  public final Vector3 defaultPosition = new Vector3();
  /** Tags of the accessories the anchor takes, and the box they must fit in (none: any). */
  public final List<String> anchorTags = new ArrayList<>();
  public BoundingBox allowedBounds;
  public String title;
  private boolean frontLayer;

  /** The anchor's type lists the slot names it stands for, separated by commas or semicolons. */
  public AnchorPoi(final PoiAnchor info, final Furniture2 parent) {
    super(parent);
    this.type = info.type;
    this.name = info.type;
    this.title = info.type;
    this.anchorTags.addAll(info.tags);
    if (info.type != null) {
      for (final String slotName : info.type.split("[,;]")) {
        if (!slotName.trim().isEmpty()) {
          anchorNames.add(slotName.trim());
        }
      }
    }
  }

  /** Builds the anchor's handle and keeps where it stands. */
  public void prepareAnchor() {
    defaultPosition.set(translation);
    createRepresentation(BasepointType.BASEPOINT);
  }

  public boolean isAnchored() {
    return attached;
  }

  @Override
  public AnchorPoi getAttachedElement() {
    return this;
  }

  /** Whether the anchor's markers show in front of the others. */
  public boolean getFrontLayer() {
    return frontLayer;
  }

  /** Brings the layer flag in step with the attachment; true when it changed. */
  public boolean refreshLayers() {
    final boolean front = attached && status == AttachmentStatus.ATTACHED;
    final boolean changed = front != frontLayer;
    frontLayer = front;
    return changed;
  }
}
