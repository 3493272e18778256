/*
 * Tracks which theme item sits on each target of a Configuration, together with the current theme
 * and the last loaded and last fully loaded themes. Loading a theme makes it current and records
 * each of its links as an item for its target. Changing or clearing a target's item afterwards
 * drops the current theme, while the last loaded themes remain. Every change of the current theme
 * goes through setCurrentTheme, which keeps the theme's configuration link and the configuration's
 * overrider list in step. loadFrom followed by endLoadingFor is the two-step load, and
 * loadAtInitialization does both.
 */
package com.talrerel.osmose.core.model.objects.runtime;

import com.google.common.base.Function;
import com.google.common.base.Optional;
import com.google.common.collect.Lists;
import com.talrerel.osmose.core.model.interfaces.Overrider;
import com.talrerel.osmose.core.model.interfaces.parts.FurniturePart;
import com.talrerel.osmose.core.model.objects.server.Accessory;
import com.talrerel.osmose.core.model.objects.server.BaseTheme;
import com.talrerel.osmose.core.model.objects.server.BaseThemeLinks;
import com.talrerel.osmose.core.util.Comparisons;

import java.io.Serializable;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public abstract class BaseThemeInstance<T extends BaseTheme<? extends BaseThemeLinks>> implements Serializable {
  /**
   * Set by loadFrom and kept when item edits drop the current theme; only reset clears it.
   */
  private Optional<T> lastLoadedTheme = Optional.absent();

  /**
   * Set only by endLoadingFor, so it can lag behind lastLoadedTheme between loadFrom and
   * endLoadingFor.
   */
  private Optional<T> lastFullyLoadedTheme = Optional.absent();

  private Optional<T> theme = Optional.absent();

  /**
   * Maps target id to item. A ConcurrentHashMap rejects null values, so passing a null ThemeItem
   * to applyItem throws NullPointerException.
   */
  private final Map<Long, ThemeItem> itemForTarget = new ConcurrentHashMap<>();

  private final Configuration linkedConfiguration;

  public BaseThemeInstance(Configuration linkedConfiguration) {
    this.linkedConfiguration = linkedConfiguration;
  }

  /**
   * Copies this instance's state into the other instance, not the reverse. The other instance is
   * reset with its items cleared first, so it ends with exactly these items, and the theme is
   * linked to the other instance's configuration.
   */
  public final void copyIn(final BaseThemeInstance<T> otherThemeInstance) {
    otherThemeInstance.reset(true);
    otherThemeInstance.setCurrentTheme(theme);
    otherThemeInstance.lastLoadedTheme = lastLoadedTheme;
    otherThemeInstance.lastFullyLoadedTheme = lastFullyLoadedTheme;
    otherThemeInstance.itemForTarget.putAll(itemForTarget);
  }

  /**
   * @return Reference to the current [BaseTheme].
   */
  public final Optional<T> theme() {
    return theme;
  }

  /**
   * @return last loaded theme.
   */
  public final Optional<T> lastLoadedTheme() {
    return lastLoadedTheme;
  }

  /**
   * @return last loaded and ready theme.
   */
  public final Optional<T> lastFullyLoadedTheme() {
    return lastFullyLoadedTheme;
  }

  public final Optional<ThemeItem> itemOnTarget(long targetId) {
    return Optional.fromNullable(itemForTarget.get(targetId));
  }

  public final Optional<Long> itemIdOnTarget(long targetId) {
    return itemOnTarget(targetId).transform(new ThemeItemToId());
  }

  public final void applyItem(ThemeItem themeItem, long targetId) {
    Optional<ThemeItem> item = itemOnTarget(targetId);
    // Items compare by id only, so putting item 7 where item 7 already sits keeps the current
    // theme, though the stored object is still replaced. Any other change drops the theme.
    final boolean unnecessary = item.isPresent() && item.get().equals(themeItem);
    if (!unnecessary) setCurrentTheme(Optional.absent());
    itemForTarget.put(targetId, themeItem);
  }

  public final void clearTarget(long targetId) {
    final ThemeItem removed = itemForTarget.remove(targetId);
    // Removing from an empty target leaves the current theme in place.
    if (removed != null) setCurrentTheme(Optional.absent());
  }

  public abstract boolean hasThemeWithPrice();

  /**
   * Loads the given theme and marks it as fully loaded.
   *
   * @param loadedTheme theme being loaded
   */
  public final void loadAtInitialization(T loadedTheme) {
    loadFrom(loadedTheme);
    endLoadingFor(loadedTheme);
  }

  /**
   * Register the most recent theme and all of its thematized furniture parts' items.
   * Without finishing the theme instance loading. The logic for that is provided by [endLoadingFor(theme)].
   *
   * @param loadedTheme [BaseTheme] being currently loaded.
   */
  public final void loadFrom(T loadedTheme) {
    setCurrentTheme(Optional.of(loadedTheme));
    lastLoadedTheme = Optional.of(loadedTheme);
    // Targets not named by the theme's links keep their previous items, because nothing is cleared
    // here.
    for (BaseThemeLinks themeLinks : loadedTheme.links()) {
      itemForTarget.put(themeLinks.targetId(), ThemeItem.of(themeLinks));
    }
  }

  /**
   * @param loadedTheme new fully loaded theme.
   */
  public final void endLoadingFor(final T loadedTheme) {
    lastFullyLoadedTheme = Optional.of(loadedTheme);
  }

  public final void reset(final boolean includeLastThemeAndItems) {
    setCurrentTheme(Optional.absent());
    lastLoadedTheme = Optional.absent();
    lastFullyLoadedTheme = Optional.absent();
    // With false, the item map survives and only the three theme fields are emptied.
    if (includeLastThemeAndItems) itemForTarget.clear();
  }

  private void setCurrentTheme(Optional<T> themeInstance) {
    // The outgoing theme is unregistered as an overrider and unlinked before the new one is
    // linked. Passing the same theme again unlinks and then relinks it.
    if (theme.isPresent()) {
      if (theme.get() instanceof Overrider) {
        linkedConfiguration.overriders().notifyItemRemoved((Overrider) theme.get());
      }
      theme.get().linkTo(null);
    }

    theme = themeInstance;

    if (theme.isPresent()) {
      theme.get().linkTo(linkedConfiguration);
      if (theme.get() instanceof Overrider) {
        linkedConfiguration.overriders().notifyItemAdded((Overrider) theme.get());
      }
    }
  }

  @Override
  public boolean equals(Object o) {
    // Equality covers the current theme, the last loaded theme and the items, but not
    // lastFullyLoadedTheme or the configuration; hashCode uses the same three fields.
    if (o == null || o.getClass() != getClass()) return false;
    BaseThemeInstance that = (BaseThemeInstance) o;
    if (!Comparisons.equal((Object) theme, (Object) that.theme)) return false;
    if (!Comparisons.equal((Object) lastLoadedTheme, (Object) that.lastLoadedTheme)) return false;
    return Comparisons.equal(itemForTarget, that.itemForTarget);
  }

  @Override
  public int hashCode() {
    int result = 0;
    result = Comparisons.hash(result, theme);
    result = Comparisons.hash(result, lastLoadedTheme);
    result = Comparisons.hash(result, itemForTarget);
    return result;
  }

  // Value Types
  public static final class ThemeItem implements Serializable {
    private final long itemId;
    private final boolean hasIncrementalAnchorId;
    private final String itemReference;
    private final List<String> itemCategories;

    public ThemeItem(long itemId, boolean hasIncrementalAnchorId, String itemReference) {
      this(itemId, hasIncrementalAnchorId, itemReference, Lists.newArrayList());
    }

    public ThemeItem(long itemId, boolean hasIncrementalAnchorId, String itemReference, List<String> itemCategories) {
      this.itemId = itemId;
      this.hasIncrementalAnchorId = hasIncrementalAnchorId;
      this.itemReference = itemReference;
      this.itemCategories = itemCategories;
    }

    /**
     * Accessories keep their incremental-anchor flag and categories. Shades keep their categories
     * with the flag false. Other part types get the flag false and a new empty category list.
     */
    public static ThemeItem of(FurniturePart furniturePart) {
      switch (furniturePart.partType()) {
        case accessory:
          return new ThemeItem(
              furniturePart.id(),
              ((Accessory) furniturePart).hasIncrementalAnchorId(),
              furniturePart.rawReference(),
              furniturePart.categories());
        case shade:
          return new ThemeItem(
              furniturePart.id(), false, furniturePart.rawReference(), furniturePart.categories());
        default:
          return new ThemeItem(furniturePart.id(), false, furniturePart.rawReference());
      }
    }

    public static ThemeItem of(BaseThemeLinks themeLinks) {
      return new ThemeItem(themeLinks.itemId(), themeLinks.hasIncrementalAnchorId(), themeLinks.itemReference(), themeLinks.itemCategories());
    }

    public final long id() {
      return itemId;
    }

    public final String reference() {
      return itemReference;
    }

    public final boolean hasIncrementalAnchorId() {
      return hasIncrementalAnchorId;
    }

    public final List<String> categories() {
      return itemCategories;
    }

    @Override
    public final boolean equals(Object o) {
      // Only the item id counts, so two items with the same id but different references or
      // categories are equal.
      return o != null && o.getClass() == getClass() && ((ThemeItem) o).id() == id();
    }

    @Override
    public final int hashCode() {
      // The long id is narrowed to int, so ids that differ only in their upper 32 bits share a
      // hash, and equals still tells them apart.
      return (int) itemId;
    }
  }

  /**
   * Maps an item to its id for itemIdOnTarget, and is serializable like the instance.
   */
  private static final class ThemeItemToId implements Function<ThemeItem, Long>, Serializable {
    @Override
    public final Long apply(final ThemeItem input) {
      return input.itemId;
    }
  }
}
