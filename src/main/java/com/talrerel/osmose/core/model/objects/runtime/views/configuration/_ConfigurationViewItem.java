package com.talrerel.osmose.core.model.objects.runtime.views.configuration;

import static com.talrerel.osmose.core.util.Comparisons.hash;

import com.talrerel.osmose.core.model.objects.runtime.Configuration;
import com.talrerel.osmose.core.model.objects.runtime.views.project.ProjectRecapView.ProjectRecapDetailType;
import com.talrerel.osmose.core.model.objects.server.Catalog;

import java.io.Serializable;

/**
 * Abstract model for a configuration view.
 */
public abstract class _ConfigurationViewItem implements Serializable, Comparable<_ConfigurationViewItem> {
  /**
   * Type of description. What we are desribing.
   */
  private final ProjectRecapDetailType type;
  
  /**
   * Context configuration.
   */
  protected final Configuration configuration;
  
  /**
   * Catalog attached to current view.
   */
  private final Catalog catalog;
  
  /**
   * Set if price should be displayed or not.
   */
  private final boolean displayPrice;
  
  /**
   * Describes the item to display.
   * @param pType Object type.
   * @param pConfiguration Object's configuration.
   */
  public _ConfigurationViewItem(final ProjectRecapDetailType pType, final Configuration pConfiguration) {
    // Catalog and the price display flag are read once here, so later changes to the configuration
    // do not reach them.
    type = pType;
    configuration = pConfiguration;
    catalog = pConfiguration.furniture().catalog();
    displayPrice = pConfiguration.displayPrice();
  }
  
  public ProjectRecapDetailType getType() {
    return type;
  }

  protected Catalog catalog() {
    return catalog;
  }
  
  public boolean displayPrice() {
    return displayPrice;
  }
  
  /**
   * Available usages for Item.
   */
  public static enum Usage { CART, EMAIL, RECAP }
  
  @Override
  public boolean equals(final Object obj) {
    boolean areEqual = false;
    if (obj != null && obj instanceof _ConfigurationViewItem) {
      _ConfigurationViewItem otherObject = (_ConfigurationViewItem) obj;
      // Items of different types are never equal, which lets each subclass's equalsInternal cast
      // the argument to its own class.
      if (getType().equals(otherObject.getType())) {
        areEqual = equalsInternal(otherObject);
      }
    }
    return areEqual;
  }

  @Override
  public int hashCode() {
    // Only the type is hashed here; subclasses combine it with their own fields.
    int result = hash(0, type);
    return result;
  }
  
  @Override
  public int compareTo(final _ConfigurationViewItem other) {
    //  Check types.
    if (!getType().equals(other.getType())) {
      // Different types are ordered by their declaration order in ProjectRecapDetailType, so in a
      // sorted list all entries of one type are grouped together.
      return ((Integer) getType().ordinal()).compareTo((Integer) other.getType().ordinal());
    }
    return compareToInternal(other);
  }
  
  /**
   * Compare internal objects according to implementation.
   * @param other Other object to compare to. We know types are compares and equal.
   * @return Comparison result.
   */
  protected abstract int compareToInternal(_ConfigurationViewItem other);
  
  /**
   * Are both objects equals ?
   * Types are not compares. Only value.
   * @param other Object to compare to.
   * @return True if object values are equal.
   */
  protected abstract boolean equalsInternal(final _ConfigurationViewItem other);
  
}
