/*
 * Holds one sorting order per kind of item and offers static comparisons of Sortable items under a
 * given order. An ItemSorting copies every field of a mutable ItemSortingTempData, so the temp
 * data must be filled first, for example by initAsEmpty. The compare methods compare by position,
 * name or price; a forced order replaces the given one unless it is DEFAULT. The project sorting
 * is fetched lazily from the model and cached in a static field until it is invalidated.
 */
package com.talrerel.osmose.core.model.objects.runtime;

import com.google.common.base.Optional;
import com.talrerel.osmose.core.model.application.Model;
import com.talrerel.osmose.core.model.enums.SortingOrder;
import com.talrerel.osmose.core.model.enums.project.ProjectSorting;
import com.talrerel.osmose.core.util.Comparisons;

import java.io.Serializable;
import java.math.BigDecimal;

public final class ItemSorting implements Serializable {

  /**
   * The field is static, so one cached value is shared by the whole class; null means it was never
   * fetched or has been invalidated.
   */
  private static ProjectSorting projectSorting;

  public final SortingOrder accessories;
  public final SortingOrder assemblyLocations;
  public final SortingOrder assemblyThemes;
  public final SortingOrder categories;
  public final SortingOrder dressingThemes;
  public final SortingOrder furnitures;
  public final SortingOrder furnitureVariants;
  public final SortingOrder serverCaptures;
  public final SortingOrder shades;
  public final SortingOrder tags;
  public final SortingOrder zones;

  /**
   * Creates the sorting orders from temporary data.
   *
   * @param itemSortingTempData object with temporary data
   */
  public ItemSorting(final ItemSortingTempData itemSortingTempData) {
    // Fields are copied as they stand, so any field left unset in the temp data is null here.
    this.accessories = itemSortingTempData.accessories;
    this.assemblyLocations = itemSortingTempData.assemblyLocations;
    this.assemblyThemes = itemSortingTempData.assemblyThemes;
    this.categories = itemSortingTempData.categories;
    this.dressingThemes = itemSortingTempData.dressingThemes;
    this.furnitures = itemSortingTempData.furnitures;
    this.furnitureVariants = itemSortingTempData.furnitureVariants;
    this.serverCaptures = itemSortingTempData.serverCaptures;
    this.shades = itemSortingTempData.shades;
    this.tags = itemSortingTempData.tags;
    this.zones = itemSortingTempData.zones;
  }

  public static int compare(
      final Sortable o1, final Sortable o2, final SortingOrder sortingOrder) {
    return compareInternal(o1, o2, sortingOrder, Optional.absent());
  }

  /**
   * A null forced order becomes absent and leaves the given order in use.
   */
  public static int compare(
      final Sortable o1,
      final Sortable o2,
      final SortingOrder sortingOrder,
      final SortingOrder forceSortingOrder) {
    return compareInternal(o1, o2, sortingOrder, Optional.fromNullable(forceSortingOrder));
  }

  // ##################################################################################################################
  // # PRIVATE METHODS
  // ##################################################################################################################

  private static int compareInternal(
      final Sortable o1,
      final Sortable o2,
      SortingOrder sortingOrder,
      final Optional<SortingOrder> forcedSortingOrderOpt) {
    // A forced DEFAULT is ignored. For example, with given NAME_ASC and forced PRICE_DSC, prices
    // are compared from high to low; with forced DEFAULT, NAME_ASC stays in use.
    if (forcedSortingOrderOpt.isPresent() && !forcedSortingOrderOpt.get().equals(SortingOrder.DEFAULT)) {
      sortingOrder = forcedSortingOrderOpt.get();
    }

    final int result;
    switch (sortingOrder) {
      // Positions are boxed so that the same nullable comparison used for prices applies.
      case POSITION:
        result =
            Comparisons.compareNullable(
                Long.valueOf(o1.sortingPosition()), Long.valueOf(o2.sortingPosition()));
        break;
      case NAME_ASC:
        result = Comparisons.compareStrings(o1.sortingName(), o2.sortingName());
        break;
      // Descending orders swap the operands instead of negating the result.
      case NAME_DSC:
        result = Comparisons.compareStrings(o2.sortingName(), o1.sortingName());
        break;
      case PRICE_ASC:
        result = Comparisons.compareNullable(o1.sortingPrice(), o2.sortingPrice());
        break;
      case PRICE_DSC:
        result = Comparisons.compareNullable(o2.sortingPrice(), o1.sortingPrice());
        break;
      // Only the five orders above are handled. Any other value throws, including DEFAULT when no
      // other forced order replaces it.
      default:
        throw new IllegalArgumentException("Unsupported sorting : " + sortingOrder);
    }

    return result;
  }

  public static ProjectSorting projectSorting() {
    // The first call, at start or after invalidateProjectSorting, asks the model; later calls
    // return the cached value.
    if (null == projectSorting) {
      projectSorting = Model.instance().projectSorting();
    }

    return projectSorting;
  }

  public static void invalidateProjectSorting() {
    ItemSorting.projectSorting = null;
  }

  /** An item that can be sorted by position, name or price. */
  public interface Sortable {
    /**
     * Position, name and price feed the POSITION, NAME and PRICE orders of compare.
     */
    long sortingPosition();

    String sortingName();

    BigDecimal sortingPrice();
  }

  // ##################################################################################################################
  // # STATIC SUB-CLASS
  // ##################################################################################################################

  public static final class ItemSortingTempData {
    /**
     * These fields are public and mutable so they can be set one by one before their values are
     * copied into an ItemSorting.
     */
    public SortingOrder accessories;
    public SortingOrder assemblyLocations;
    public SortingOrder assemblyThemes;
    public SortingOrder categories;
    public SortingOrder dressingThemes;
    public SortingOrder furnitures;
    public SortingOrder furnitureVariants;
    public SortingOrder serverCaptures;
    public SortingOrder shades;
    public SortingOrder tags;
    public SortingOrder zones;

    /**
     * Sets every kind of item to ascending name order.
     */
    public final void initAsEmpty() {
      this.accessories = SortingOrder.NAME_ASC;
      this.assemblyLocations = SortingOrder.NAME_ASC;
      this.assemblyThemes = SortingOrder.NAME_ASC;
      this.categories = SortingOrder.NAME_ASC;
      this.dressingThemes = SortingOrder.NAME_ASC;
      this.furnitures = SortingOrder.NAME_ASC;
      this.furnitureVariants = SortingOrder.NAME_ASC;
      this.serverCaptures = SortingOrder.NAME_ASC;
      this.shades = SortingOrder.NAME_ASC;
      this.tags = SortingOrder.NAME_ASC;
      this.zones = SortingOrder.NAME_ASC;
    }
  }
}
