/*
 * Holds a theme's id, name, position, reference, raw price, default flag and container id, copied
 * from a BaseThemeTempData holder, plus a mutable list of links, a photo and a display price used
 * for sorting. Computed prices come from the Configuration set by linkTo and need it to be set
 * first. Themes are equal when they share class and id. Ordering uses the catalog's sorting when a
 * configuration is linked and the ids differ, otherwise the ids. Subclasses supply the sorting
 * order, the display price and its text, and whether the theme's own price is used.
 */
package com.talrerel.osmose.core.model.objects.server;

import com.google.common.base.Optional;
import com.google.common.collect.Lists;
import com.talrerel.osmose.core.model.enums.SortingOrder;
import com.talrerel.osmose.core.model.interfaces.photos.PhotoableSingle;
import com.talrerel.osmose.core.model.objects.runtime.Configuration;
import com.talrerel.osmose.core.model.objects.runtime.ItemSorting;
import com.talrerel.osmose.core.util.Comparisons;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.List;

public abstract class BaseTheme<L extends BaseThemeLinks>
    implements PhotoableSingle, ItemSorting.Sortable, Serializable, Comparable<BaseTheme> {

  private SortingOrder cachedSorting;
  /**
   * Written by setDisplayPrice and read as the sorting price; null until something sets it.
   */
  protected BigDecimal displayPrice;
  private Configuration linkedConfig;

  private Optional<Photo> photo = Optional.absent();

  /**
   * links() returns this list itself, so changes made through it change the theme.
   */
  private final List<L> links = Lists.newArrayList();

  private final long id;
  private final String name;
  private final long position;
  private final String reference;
  private final Optional<BigDecimal> price;
  private final boolean isDefault;
  private final long containerId;

  public BaseTheme(final BaseThemeTempData tempData) {
    id = tempData.id;
    name = tempData.name;
    position = tempData.position;
    reference = tempData.reference;
    price = tempData.price;
    isDefault = tempData.isDefault;
    containerId = tempData.containerId;
  }

  /**
   * Unlike BasePart.linkTo, this leaves cachedSorting as is, so an order resolved under an earlier
   * configuration is kept.
   */
  public final void linkTo(final Configuration configuration) {
    linkedConfig = configuration;
  }

  public long id() {
    return id;
  }

  public String name() {
    return name;
  }

  public String reference() {
    return reference;
  }

  public Optional<BigDecimal> rawPrice() {
    return price;
  }

  public BigDecimal price() {
    // Dereferences linkedConfig directly, so linkTo must have been called; priceForList below has
    // the same need.
    return linkedConfig.prices().themes().price(this);
  }

  public BigDecimal priceForList() {
    return linkedConfig.prices().themes().priceForList(this);
  }

  public void setDisplayPrice(final BigDecimal price) {
    displayPrice = price;
  }

  public boolean isDefault() {
    return isDefault;
  }

  public long dressingId() {
    return containerId;
  }

  public List<L> links() {
    return links;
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
    return displayPrice;
  }

  /**
   * The order comes from the linked configuration's catalog sorting; NAME_ASC is used when
   * unlinked or when the subclass returns null, and a null is not cached.
   */
  private SortingOrder sortingOrderInternal() {
    if (cachedSorting == null && linkedConfig != null)
      cachedSorting = sortingOrder(linkedConfig.furniture().catalog().sorting());
    return cachedSorting == null ? SortingOrder.NAME_ASC : cachedSorting;
  }

  /**
   * See {@link #sortingOrderInternal}.
   */
  protected abstract SortingOrder sortingOrder(ItemSorting sorting);

  @Override
  public boolean equals(final Object o) {
    return o != null && o.getClass() == getClass() && ((BaseTheme) o).id() == id();
  }

  @Override
  public int hashCode() {
    // The long id is truncated to an int; equal themes share an id, so they hash alike.
    return (int) id();
  }

  @Override
  public int compareTo(final BaseTheme part) {
    int compare = 0;
    // Different classes give -1. Same class: ids are compared, and when they differ and a
    // configuration is linked, a non-zero sorting result takes their place.
    if (part.getClass() != getClass()) compare = -1;
    else {
      compare = Comparisons.compareNullable(id, part.id);
      if (compare != 0 && linkedConfig != null) {
        // falls back to the id comparison when the sorting considers both equal
        final int sorted = ItemSorting.compare(this, part, sortingOrderInternal());
        if (sorted != 0) return sorted;
      }
    }
    return compare;
  }

  @Override
  public Optional<Photo> photo() {
    return photo;
  }

  @Override
  public void setPhoto(final Optional<Photo> photo) {
    this.photo = photo;
  }

  /**
   * Get the display price of this theme.
   *
   * @return the display price.
   */
  public abstract Optional<BigDecimal> displayPrice();

  /**
   * Get the display price of this theme for the given catalog.
   *
   * @return a String with the money symbol.
   */
  public abstract String displayPriceAsStringWithMoneySymbol(final Catalog catalog);

  /**
   * Whether this theme's own price is used.
   *
   * @return true if this theme price.
   */
  public abstract boolean useThemePrice();

  public abstract static class BaseThemeTempData {
    public long id;
    public String name;
    public long position;
    public String reference;
    public Optional<BigDecimal> price;
    public boolean isDefault;
    public long containerId;

    /**
     * Placeholder values: id -1, empty name and reference, no price, not default, container id and
     * position zero.
     */
    public void initAsEmpty() {
      id = -1;
      name = "";
      reference = "";
      price = Optional.absent();
      isDefault = false;
      containerId = 0;
      position = 0;
    }
  }
}
