/*
 * Immutable record tying a theme to a target and an item, with the item's reference, its
 * categories and a flag on the anchor id. Equality and hashing look only at the class and the link
 * id, so two links with the same id are equal even if their other fields differ.
 */
package com.talrerel.osmose.core.model.objects.server;

import java.io.Serializable;
import java.util.List;

public abstract class BaseThemeLinks implements Serializable {

  private final long id;
  private final long themeId;
  private final long targetId;
  private final boolean hasIncrementalAnchorId;
  private final String itemReference;
  private final long itemId;
  private final List<String> itemCategories;

  public BaseThemeLinks(
      final long id, final long themeId,
      final long targetId, final long itemId,
      final boolean hasIncrementalAnchorId,
      final String itemReference,
      final List<String> itemCategories) {
    this.id = id;
    this.themeId = themeId;
    this.targetId = targetId;
    this.hasIncrementalAnchorId = hasIncrementalAnchorId;
    this.itemReference = itemReference;
    this.itemId = itemId;
    // The list is kept as given, not copied, so changes the caller makes to it later show through
    // itemCategories().
    this.itemCategories = itemCategories;
  }

  public long id() {
    return id;
  }

  public long themeId() {
    return themeId;
  }

  public long targetId() {
    return targetId;
  }

  public long itemId() {
    return itemId;
  }

  public boolean hasIncrementalAnchorId() {
    return hasIncrementalAnchorId;
  }

  public String itemReference() {
    return itemReference;
  }

  public List<String> itemCategories() {
    return itemCategories;
  }

  @Override
  public boolean equals(final Object o) {
    return o != null && o.getClass() == getClass() && ((BaseThemeLinks) o).id() == id();
  }

  @Override
  public int hashCode() {
    // The long id is truncated to an int, matching equals, which compares ids only.
    return (int) id();
  }
}
