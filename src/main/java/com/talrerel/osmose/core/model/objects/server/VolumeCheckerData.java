/*
 * Holds a volume's size and offset as six BigDecimal values, taken from a mutable temp holder and
 * returned as float vectors. mergeWith copies a built instance's values back into a holder, which
 * can then be edited and used to build a new instance.
 */
package com.talrerel.osmose.core.model.objects.server;

import com.talrerel.osmose.core.e.geometry.Vector3f;

import java.io.Serializable;
import java.math.BigDecimal;

public class VolumeCheckerData implements Serializable {

  public VolumeCheckerData(final VolumeCheckerDataTempData tempData) {
    sizeX = tempData.sizeX;
    sizeY = tempData.sizeY;
    sizeZ = tempData.sizeZ;
    offsetX = tempData.offsetX;
    offsetY = tempData.offsetY;
    offsetZ = tempData.offsetZ;
  }

  public final Vector3f dimensions() {
    // Each component goes through floatValue, so precision beyond float is lost, and a null
    // component throws here.
    return new Vector3f(sizeX.floatValue(), sizeY.floatValue(), sizeZ.floatValue());
  }

  public final Vector3f offset() {
    return new Vector3f(offsetX.floatValue(), offsetY.floatValue(), offsetZ.floatValue());
  }

  /** TempData */
  public static final class VolumeCheckerDataTempData {
    public BigDecimal sizeX;
    public BigDecimal sizeY;
    public BigDecimal sizeZ;
    public BigDecimal offsetX;
    public BigDecimal offsetY;
    public BigDecimal offsetZ;

    /**
     * Overwrites all six holder fields with the source's values, including any nulls.
     */
    public final void mergeWith(final VolumeCheckerData source) {
      sizeX = source.sizeX;
      sizeY = source.sizeY;
      sizeZ = source.sizeZ;
      offsetX = source.offsetX;
      offsetY = source.offsetY;
      offsetZ = source.offsetZ;
    }
  }

  private final BigDecimal sizeX;
  private final BigDecimal sizeY;
  private final BigDecimal sizeZ;
  private final BigDecimal offsetX;
  private final BigDecimal offsetY;
  private final BigDecimal offsetZ;
}
