package com.talrerel.osmose.core.model.objects.server;

import com.google.common.base.Optional;
import com.google.common.collect.Lists;
import com.talrerel.osmose.core.model.enums.SortingOrder;
import com.talrerel.osmose.core.model.objects.runtime.ItemSorting;
import com.talrerel.osmose.core.util.Comparisons;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * Base for targets. Equality needs the same class and id. Ordering uses the catalog's sorting,
 * with id as the tie-breaker.
 */
public abstract class BaseTarget implements ItemSorting.Sortable, Serializable, Comparable<BaseTarget> {

  private final long id;
  private final String name;
  private final Optional<String> guidance;
  private final long position;
  /**
   * The only mutable field. Changing it alters what overridableTargets returns.
   */
  private boolean overridable;
  private final boolean filterable;
  private final boolean autoApplyEverywhere;
  private final Catalog catalog;
  private SortingOrder cachedSorting;

  public BaseTarget(final TargetTempData tempData) {
    id = tempData.id;
    name = tempData.name;
    guidance = tempData.guidance;
    position = tempData.position;
    overridable = tempData.overridable;
    filterable = tempData.filterable;
    autoApplyEverywhere = tempData.autoApplyEverywhere;
    catalog = tempData.catalog;
  }

  public final long id() {
    return id;
  }

  public final String name() {
    return name;
  }

  public final Optional<String> guidance() {
    return guidance;
  }

  public final boolean filterable() {
    return filterable;
  }

  public final boolean overridable() {
    return overridable;
  }

  public final void setOverridable(final boolean overridable) {
    this.overridable = overridable;
  }

  public final boolean autoApplyEverywhere() {
    return autoApplyEverywhere;
  }

  /**
   * Tests whether this target matches the given names.
   *
   * @param formattedNames
   *     the names to test.
   *
   * @return true if this target matches.
   */
  public abstract boolean matches(final List<String> formattedNames);

  /**
   * Get only overridable targets that match the given names.
   *
   * @param targets
   *     the targets by id.
   * @param targetNames
   *     the names whom the targets should match. Can be empty.
   * @param <T>
   *     the real targets type.
   *
   * @return a list of matching targets.
   */
  public static <T extends BaseTarget> Collection<T> overridableTargets(
      final Map<Long, T> targets,
      final String... targetNames) {
    return targetsInternal(targets, false, targetNames);
  }

  /**
   * Get targets that match the given names.
   *
   * @param targets
   *     the targets by id.
   * @param targetNames
   *     the names whom the targets should match. Can be empty.
   * @param <T>
   *     the real targets type.
   *
   * @return a list of matching targets.
   */
  public static <T extends BaseTarget> Collection<T> targets(
      final Map<Long, T> targets,
      final String... targetNames) {
    return targetsInternal(targets, true, targetNames);
  }

  /**
   * An empty name list matches every target. With includeNotOverridable false, only overridable
   * targets pass. Results follow the map's iteration order and go into a new list.
   */
  private static <T extends BaseTarget> Collection<T> targetsInternal(
      final Map<Long, T> targets,
      final boolean includeNotOverridable,
      final String... targetNames) {
    final Collection<T> matching = Lists.newArrayList();
    final List<String> names = Lists.newArrayList(targetNames);
    for (final T target : targets.values())
      if ((includeNotOverridable || target.overridable())
          && (names.isEmpty() || target.matches(names)))
        matching.add(target);
    return matching;
  }

  @Override
  public long sortingPosition() {
    return position;
  }

  @Override
  public String sortingName() {
    return name;
  }

  @Override
  public BigDecimal sortingPrice() {
    // Targets carry no price, so price sorting sees them as equal and the id decides.
    return BigDecimal.ZERO;
  }

  private SortingOrder sortingOrderInternal() {
    // Requires a non-null catalog. A null result from sortingOrder is retried on each call, with
    // NAME_ASC used meanwhile.
    if (cachedSorting == null) cachedSorting = sortingOrder(catalog.sorting());
    return cachedSorting == null ? SortingOrder.NAME_ASC : cachedSorting;
  }

  /**
   * See {@link #sortingOrderInternal}.
   */
  protected abstract SortingOrder sortingOrder(ItemSorting sorting);

  @Override
  public int hashCode() {
    // Only the id is hashed, matching equals.
    return Comparisons.hash(0, id);
  }

  @Override
  public boolean equals(final Object other) {
    return other != null && other.getClass().equals(getClass()) && ((BaseTarget) other).id == id;
  }

  @Override
  public int compareTo(final BaseTarget o) {
    // Equal ids return 0 without consulting the sorting, which agrees with equals for the same
    // class.
    int compare = Comparisons.compareNullable(id, o.id);
    if (compare != 0) {
      // falls back to the id comparison when the sorting considers both equal
      final int sorted = ItemSorting.compare(this, o, sortingOrderInternal());
      if (sorted != 0) return sorted;
    }
    return compare;
  }

  @Override
  public String toString() {
    return name + (overridable ? " is overridable" : " not overridable") + " (" + id + ")";
  }

  public static class TargetTempData {
    public long id;
    public long position;
    public String name;
    public Optional<String> guidance;
    public boolean overridable;
    public boolean filterable;
    public boolean autoApplyEverywhere;
    public Catalog catalog;
  }
}
