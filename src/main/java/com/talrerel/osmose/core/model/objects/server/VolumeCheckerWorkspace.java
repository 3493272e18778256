/*
 * Holds a workspace's extent and offset as six BigDecimal values, taken from a mutable temp holder
 * and returned as float vectors. The holder's mergeWith loads an existing instance's values, so a
 * modified copy can be built by editing the holder and passing it to the constructor.
 */
package com.talrerel.osmose.core.model.objects.server;

import com.talrerel.osmose.core.e.geometry.Vector3f;

import java.io.Serializable;
import java.math.BigDecimal;

public class VolumeCheckerWorkspace implements Serializable {

  /**
   * Copies the holder's six references as they are; nulls are kept and only fail when a vector is
   * requested.
   */
  public VolumeCheckerWorkspace(final VolumeCheckerWorkspaceTempData tempData) {
    workspaceX = tempData.workspaceX;
    workspaceY = tempData.workspaceY;
    workspaceZ = tempData.workspaceZ;
    workspaceOffsetX = tempData.workspaceOffsetX;
    workspaceOffsetY = tempData.workspaceOffsetY;
    workspaceOffsetZ = tempData.workspaceOffsetZ;
  }

  public final Vector3f workspace() {
    // Converts each BigDecimal through floatValue, losing precision beyond float; a null component
    // throws.
    return new Vector3f(workspaceX.floatValue(), workspaceY.floatValue(), workspaceZ.floatValue());
  }

  public final Vector3f offset() {
    return new Vector3f(
        workspaceOffsetX.floatValue(), workspaceOffsetY.floatValue(), workspaceOffsetZ.floatValue());
  }

  /** TempData */
  public static final class VolumeCheckerWorkspaceTempData {
    public BigDecimal workspaceX;
    public BigDecimal workspaceY;
    public BigDecimal workspaceZ;
    public BigDecimal workspaceOffsetX;
    public BigDecimal workspaceOffsetY;
    public BigDecimal workspaceOffsetZ;

    /**
     * Replaces every holder field with the source's values, so any earlier edits to the holder are
     * discarded.
     */
    public final void mergeWith(final VolumeCheckerWorkspace source) {
      workspaceX = source.workspaceX;
      workspaceY = source.workspaceY;
      workspaceZ = source.workspaceZ;
      workspaceOffsetX = source.workspaceOffsetX;
      workspaceOffsetY = source.workspaceOffsetY;
      workspaceOffsetZ = source.workspaceOffsetZ;
    }
  }

  private final BigDecimal workspaceX;
  private final BigDecimal workspaceY;
  private final BigDecimal workspaceZ;
  private final BigDecimal workspaceOffsetX;
  private final BigDecimal workspaceOffsetY;
  private final BigDecimal workspaceOffsetZ;
}
