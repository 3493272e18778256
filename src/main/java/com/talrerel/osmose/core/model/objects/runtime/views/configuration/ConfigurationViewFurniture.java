package com.talrerel.osmose.core.model.objects.runtime.views.configuration;

import static com.google.common.base.Optional.absent;
import static com.google.common.base.Optional.of;
import static com.talrerel.osmose.core.util.Comparisons.equal;
import static com.talrerel.osmose.core.util.Comparisons.hash;

import com.google.common.base.Optional;
import com.talrerel.osmose.core.model.application.Model;
import com.talrerel.osmose.core.model.enums.application.FormatType;
import com.talrerel.osmose.core.model.enums.application.Strings;
import com.talrerel.osmose.core.model.objects.runtime.Configuration;
import com.talrerel.osmose.core.model.objects.runtime.ParametricInformation;
import com.talrerel.osmose.core.model.objects.runtime.views.project.ProjectRecapView.ProjectRecapDetailType;
import com.talrerel.osmose.core.model.objects.server.Furniture;
import com.talrerel.osmose.core.model.objects.server.FurnitureVariant;
import com.talrerel.osmose.core.util.Pair;

import java.math.BigDecimal;
import java.util.List;

/**
 * Recap entry for the configuration's furniture. Equality, hashing and ordering among these
 * entries rest only on the furniture, not on price or reference.
 */
public class ConfigurationViewFurniture extends _ConfigurationViewItem {
  /**
   * Furniture relative to this configuration.
   */
  private final Furniture furniture;
  
  /**
   * Configuration View Furniture.
   * @param forConfiguration Associated configuration.
   */
  public ConfigurationViewFurniture(final Configuration forConfiguration) {
    super(ProjectRecapDetailType.FURNITURE, forConfiguration);
    // The furniture is read once here. Prices, reference and parametric data are still read from
    // the configuration on each call.
    furniture = forConfiguration.furniture();
  }
  
  /**
   * Get current variant's name.
   * @return furniture name, followed by the current variant's name in parentheses if it has a non empty one
   */
  public String name() {
    Optional<String> variantName = absent();
    Optional<FurnitureVariant> variant = furniture.currentVariant();
    if (variant.isPresent()) {
      // A null or empty variant name counts as no variant. "Desk" with variant "Oak" gives "Desk
      // (Oak)", but with an unnamed variant it gives just "Desk".
      variantName = (variant.get().name() != null && !variant.get().name().isEmpty()) ? of(variant.get().name()) : absent();
    }
    StringBuilder name = new StringBuilder(furniture.name());
    if (variantName.isPresent()) {
      name.append(" (").append(variantName.get()).append(")");
    }
    return name.toString();
  }
  
  /**
   * Cart and recap show the bare furniture price. Email puts a bold base-price label before it and
   * ends the line with a break.
   */
  @SuppressWarnings("incomplete-switch")
  public String price(final Usage usage) {
    String price = "";
    switch (usage) {
      case CART:
      case RECAP:
        price = configuration.prices().furniture().priceAsString();
        break;
      case EMAIL:
        price += Model.instance().formatText(FormatType.BOLD_EMAIL, Model.instance().text(Strings.RECAP_BASE_PRICE)) + " ";
        price += configuration.prices().furniture().priceAsString() + "<br/>";
        break;
    }
    return price;
  }

  public BigDecimal priceAsNumber() {
    return configuration.prices().furniture().price();
  }
  
  /**
   * Does the egroy have a refrence ?
   * @return True of reference is not empty.
   */
  public boolean hasReference() {
    // Only emptiness is tested here, so the configuration reference is expected to be non-null.
    return !configuration.reference().isEmpty();
  }
  
  /**
   * Get the entry's formatted reference.
   * @param usage Context usage.
   * @return Formatted entry reference.
   */
  @SuppressWarnings("incomplete-switch")
  public String reference(final Usage usage) {
    // Cart uses the full reference label and recap the short one. Email wraps the line in italics
    // and ends it with a break.
    String reference = null;
    switch (usage) {
      case CART:
        reference = Model.instance().formatText(FormatType.BOLD, Model.instance().text(Strings.RECAP_REFERENCE)) + " " + configuration.reference();
        break;
      case RECAP:
        reference = Model.instance().formatText(FormatType.BOLD, Model.instance().text(Strings.RECAP_SHORT_REFERENCE)) + " " + configuration.reference();
        break;
      case EMAIL:
        reference = "<i>" + Model.instance().formatText(FormatType.BOLD_EMAIL, Model.instance().text(Strings.RECAP_REFERENCE)) + " " + configuration.reference() + "</i><br/>";
        break;
    }
    return reference;
  }
  
  /**
   * Does the current object have options ?
   * @return True of furniture is parametric.
   */
  public boolean hasDescription() {
    return configuration.hasParametricInformation();
  }
  
  /**
   * Returns an empty string for non-parametric furniture. Otherwise width and height always follow
   * the title, depth only when it is above zero, and the door count closes the block on its own
   * line. Email puts each dimension on a bulleted line and opens and closes the block with a
   * break; other usages join dimensions with commas.
   */
  @SuppressWarnings("incomplete-switch")
  public String description(final Usage usage)  {
    String description;
    if (!hasDescription()) {
      description = "";
    }
    else {
      ParametricInformation info = configuration.parametricInformation();
      StringBuilder html = new StringBuilder(150);
      switch (usage) {
        case CART:
        case RECAP:
          html.append(Model.instance().formatText(FormatType.BOLD, Model.instance().text(Strings.CART_EMAIL_PARAMETRIC_TITLE)));
          break;
        case EMAIL:
          html.append("<br/>").append(Model.instance().formatText(FormatType.BOLD_EMAIL, Model.instance().text(Strings.CART_EMAIL_PARAMETRIC_TITLE)));
          break;
      }
      html.append(" ");
      boolean useBullets = usage.equals(Usage.EMAIL);
      String separator =  usage.equals(Usage.EMAIL) ? "<br/>" : ", ";
      if (useBullets) {
        html.append(separator);
      }
      Optional<String> units = of(Model.instance().text(Strings.CART_EMAIL_PARAMETRIC_UNITS));
      addDimension(html, info.width, Strings.CART_EMAIL_PARAMETRIC_WIDTH, usage, units, true);
      html.append(separator);
      addDimension(html, info.height, Strings.CART_EMAIL_PARAMETRIC_HEIGHT, usage, units, true);
      if (info.depth > 0f) {
        html.append(separator);
        addDimension(html, info.depth, Strings.CART_EMAIL_PARAMETRIC_DEPTH, usage, units, true);
      }
      // No separator goes before the door count because addDimension starts it with a break and a
      // bold label. It carries no unit.
      addDimension(html, info.doorPanelCount, Strings.CART_EMAIL_PARAMETRIC_DOOR_COUNT, usage, absent(), false);
      if (useBullets) {
        html.append(separator);
      }
      description = html.toString();
    }
    return description;
  }
  
  /**
   * Formats a number with at most two decimals, discarding any trailing zeroes.
   * 
   * @param number Number to get formatted string for.
   * @return Formatted string.
   */
  private static String formattedDimension(final float number) {
    // Rounds half-even to two places, then drops trailing zeros: 12.5f gives "12.5" and 100f gives
    // "100". toPlainString avoids the "1E+2" that stripTrailingZeros would otherwise produce. What
    // gets rounded is the float's exact binary value.
    return new BigDecimal(number).setScale(2, BigDecimal.ROUND_HALF_EVEN).stripTrailingZeros().toPlainString();
  }
  
  /**
   * HTML Dimension description.
   * @param html String buffer to append HTML to.
   * @param dimension Dimension to display.
   * @param name Name label for dimension.
   * @param usage Usage to display into.
   * @param unit Unit to display.
   * @param newLine True for a listed dimension (bulleted in emails), false to start a new line with a bold label.
   */
  @SuppressWarnings("incomplete-switch")
  private static void addDimension(final StringBuilder html, final float dimension, final Strings name, final Usage usage, final Optional<String> unit, final boolean newLine) {
    // A listed dimension gets a bullet only in email. An unlisted one always starts with a break
    // and a bold label instead.
    boolean useBullet = usage.equals(Usage.EMAIL);
    if (useBullet && newLine) {
      html.append(Model.instance().text(Strings.BULLET_SYMBOL)).append("&nbsp;");
    }
    String label = Model.instance().text(name) + " : ";
    if (!newLine) {
      html.append("<br/>").append(Model.instance().formatText(useBullet ? FormatType.BOLD_EMAIL : FormatType.BOLD, label));
    }
    else {
      html.append(label);
    }
    html.append(formattedDimension(dimension));
    if (unit.isPresent()) {
      html.append(unit.get());
    }
  }

  public boolean hasVariants() {
    return furniture.hasMultipleVariants();
  }

  /**
   * Falls back to the first available variant when none is current. The first element of the pair
   * is null when there is neither.
   */
  public Pair<FurnitureVariant, List<FurnitureVariant>> availableVariants() {
    //  Get variants.
    List<FurnitureVariant> variants = furniture.availableVariants();
    //  Return current variants with available.
    FurnitureVariant current = furniture.currentVariant().or(Optional.fromNullable(variants.isEmpty() ? null : variants.iterator().next())).orNull();
    return new Pair<FurnitureVariant, List<FurnitureVariant>>(current, variants);
  }

  public void selectVariant(final FurnitureVariant variant) {
    // Optional.of rejects null, so a variant must always be passed.
    furniture.setCurrentVariant(of(variant));
  }
  
  /**
   * Does current furniture use a datasheet ?
   * @return True if datasheet is defined.
   */
  public boolean hasDatasheet() {
    return furniture.hasDatasheet();
  }
  
  /**
   * Get configuration for datasheet display.
   * @return Configuration
   */
  public Configuration configurationForDatasheet() {
    return configuration;
  }

  /**
   * Is furniture busilay dysplayable to cleints ?
   * @return True if is not an abstract product.
   */
  public boolean isDisplayable() {
    return furniture.isDisplayable();
  }
  
  /**
   * Has furniture a photo attached ?
   * @return True if photo is there.
   */
  public boolean hasPhoto() {
    return furniture.mainPhoto().isPresent();
  }
  
  /**
   * Get Furniture's photo.
   * @return Wrapped photo if any or absent.
   */
  public Optional<String> photo() {
    return furniture.mainPhoto();
  }

  @Override
  protected boolean equalsInternal(final _ConfigurationViewItem other) {
    // The cast relies on the base equals calling this only for an item of the same type.
    ConfigurationViewFurniture otherFurniture = (ConfigurationViewFurniture) other;
    return equal(furniture, otherFurniture.furniture);
  }

  @Override
  public int hashCode() {
    int result = hash(super.hashCode(), furniture);
    return result;
  }

  @Override
  protected int compareToInternal(final _ConfigurationViewItem otherItem) {
    ConfigurationViewFurniture other = (ConfigurationViewFurniture) otherItem;
    return furniture.compareTo(other.furniture);
  }

}
