package com.talrerel.osmose.core.model.objects.runtime;

import com.talrerel.osmose.core.model.enums.shades.ShadeOpacityStyle;
import com.talrerel.osmose.core.model.enums.shades.ShadeRotationStyle;

import java.io.Serializable;

/**
 * What the user changed on a structure or accessory instance: its shades made opaque or rotated.
 */
public final class InstanceState implements Serializable, Comparable<InstanceState> {

  private boolean opaque;
  private boolean rotated;

  public boolean isOpaque() {
    return opaque;
  }

  public void setOpaque(final boolean opaque) {
    this.opaque = opaque;
  }

  public boolean isRotated() {
    return rotated;
  }

  public void setRotated(final boolean rotated) {
    this.rotated = rotated;
  }

  /**
   * Takes the source's changes that its styles let the user make; the others stay off.
   */
  public void loadUserModifications(final InstanceState source,
                                    final ShadeOpacityStyle opacityStyle,
                                    final ShadeRotationStyle rotationStyle) {
    opaque = opacityStyle == ShadeOpacityStyle.ACTIVABLE && source.opaque;
    rotated = rotationStyle == ShadeRotationStyle.ACTIVABLE && source.rotated;
  }

  @Override
  public boolean equals(final Object other) {
    return other instanceof InstanceState
        && ((InstanceState) other).opaque == opaque
        && ((InstanceState) other).rotated == rotated;
  }

  @Override
  public int hashCode() {
    return (opaque ? 1 : 0) + (rotated ? 2 : 0);
  }

  @Override
  public int compareTo(final InstanceState other) {
    return Integer.compare(hashCode(), other.hashCode());
  }
}
