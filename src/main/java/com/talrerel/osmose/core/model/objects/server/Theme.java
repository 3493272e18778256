/*
 * Extends BaseTheme with an optional EcolixOption that can override the configuration's price and
 * reference. displayPrice() resolves a price in three steps: an explicit displayPrice, then the
 * option's price, then the raw price. potentialOverrides() and valueOf() expose the same two
 * fields to Overrider callers as pairs of a flag and a value.
 */
package com.talrerel.osmose.core.model.objects.server;

import com.google.common.base.Optional;
import com.google.common.collect.Sets;
import com.talrerel.osmose.core.model.application.Model;
import com.talrerel.osmose.core.model.enums.SortingOrder;
import com.talrerel.osmose.core.model.enums.documents.FileableType;
import com.talrerel.osmose.core.model.interfaces.Overrider;
import com.talrerel.osmose.core.model.objects.runtime.ItemSorting;
import com.talrerel.osmose.core.util.Pair;

import java.math.BigDecimal;
import java.util.Collection;

public class Theme extends BaseTheme<ThemeLink> implements Overrider {
  public static class ThemeTempData extends BaseThemeTempData {
    public ThemeTempData() {}
  }

  /**
   * The fields that valueOf accepts; any other field makes it throw.
   */
  private static final Collection<Overrider.Field> OVERRIDEN_FIELDS =
      Sets.newHashSet(Overrider.Field.PRICE, Overrider.Field.REFERENCE);

  @Override
  public final boolean useThemePrice() {
    // True when the theme has its own raw price or when the option supplies one.
    return rawPrice().isPresent() || overrideConfigurationPrice();
  }

  @Override
  public Optional<BigDecimal> displayPrice() {
    // A non-null displayPrice wins outright; otherwise the option's price takes precedence over
    // rawPrice.
    if (displayPrice == null) {
      return overrideConfigurationPrice() ? ecolixOption.get().price() : rawPrice();
    }
    return Optional.fromNullable(displayPrice);
  }

  @Override
  public String displayPriceAsStringWithMoneySymbol(final Catalog linkedCatalog) {
    final Optional<BigDecimal> displayedPrice = displayPrice();
    if (!displayedPrice.isPresent()) {
      // With no resolvable price, an empty string is returned rather than a formatted zero.
      return "";
    }
    return Model.instance().priceAsStringWithMoneySymbol(linkedCatalog, displayedPrice.get());
  }

  public final boolean overrideConfigurationPrice() {
    return ecolixOption.isPresent() && ecolixOption.get().price().isPresent();
  }

  public final boolean overrideConfigurationReference() {
    return ecolixOption.isPresent() && ecolixOption.get().reference().isPresent();
  }

  public final void setEcolixOption(final EcolixOption newEcolixOption) {
    // Optional.of rejects null, so an option cannot be cleared back to absent through this setter.
    this.ecolixOption = Optional.of(newEcolixOption);
  }

  @Override
  public Pair<FileableType, Long> getFileableInfo() {
    return new Pair<>(FileableType.FILEABLE_TYPE_THEME, id());
  }

  @Override
  protected SortingOrder sortingOrder(final ItemSorting sorting) {
    return sorting.dressingThemes;
  }

  @Override
  public Collection<Overrider.Field> potentialOverrides() {
    return OVERRIDEN_FIELDS;
  }

  @Override
  public <T> Pair<Boolean, com.google.common.base.Optional<T>> valueOf(
      final Overrider.Field field) {
    boolean overrideValue = false;
    com.google.common.base.Optional<T> value;
    switch (field) {
      case PRICE:
        overrideValue = overrideConfigurationPrice();
        // When there is no override the pair is (false, absent). The cast is unchecked, so T must
        // match the option's price type.
        value = overrideValue ? (Optional<T>) ecolixOption.get().price() : Optional.absent();
        break;
      case REFERENCE:
        overrideValue = overrideConfigurationReference();
        value = overrideValue ? (Optional<T>) ecolixOption.get().reference() : Optional.absent();
        break;
      default:
        // Reached for any field outside OVERRIDEN_FIELDS.
        throw new IllegalArgumentException("Does not override field : " + field.name());
    }
    return new Pair<>(overrideValue, value);
  }

  public Theme(final ThemeTempData tempData) {
    super(tempData);
  }

  /**
   * Absent until setEcolixOption is called, which disables both overrides.
   */
  private Optional<EcolixOption> ecolixOption = Optional.absent();
}
