/*
 * Builds the shade header entry of a configuration recap: a title and a total shade price, each
 * formatted for cart, recap or email display. The constructor captures the configuration's theme,
 * if any, and the shade list, and both title and price branch on that theme. Equality and hashing
 * add the shade list and theme to the item type, while any two headers rank equal in ordering.
 */
package com.talrerel.osmose.core.model.objects.runtime.views.configuration;

import static com.talrerel.osmose.core.util.Comparisons.equal;
import static com.talrerel.osmose.core.util.Comparisons.hash;

import com.google.common.base.Optional;
import com.talrerel.osmose.core.model.application.Model;
import com.talrerel.osmose.core.model.enums.application.FormatType;
import com.talrerel.osmose.core.model.enums.application.Strings;
import com.talrerel.osmose.core.model.objects.runtime.Configuration;
import com.talrerel.osmose.core.model.objects.runtime.views.project.ProjectRecapView.ProjectRecapDetailType;
import com.talrerel.osmose.core.model.objects.server.Shade;
import com.talrerel.osmose.core.model.objects.server.Theme;

import java.math.BigDecimal;
import java.util.List;

public class ConfigurationViewShadeHeader extends _ConfigurationViewItem {
  /**
   * Theme of the configuration, if any.
   */
  private final Optional<Theme> theme;
  
  /**
   * List of shades contained in the recap.
   */
  private final List<Shade> shades;
  
  /**
   * Constructor for view.
   * @param forConfiguration Shades' configuration.
   * @param shadesInConfiguration Shades to render.
   */
  public ConfigurationViewShadeHeader(final Configuration forConfiguration, final List<Shade> shadesInConfiguration) {
    super(ProjectRecapDetailType.SHADE_HEADER, forConfiguration);
    // Captured once at construction; title, totalPrice and isUsingTheme use this value rather than
    // rereading the configuration.
    theme = forConfiguration.themeInstance().theme();
    // Stored as given, not copied, so later changes the caller makes to this list show up in
    // totalPrice and equality.
    shades = shadesInConfiguration;
  }
  
  /**
   * Cart and recap follow the configuration's price flag alone; email also requires a theme that
   * uses its own price, so an email shows a header price only for themed shades.
   */
  public boolean displayPrice(final Usage usage) {
    boolean displayPrice = false;
    switch (usage) {
      case CART:
      case RECAP:
        displayPrice = super.displayPrice();
        break;
      case EMAIL:
        displayPrice = super.displayPrice() && isUsingTheme();
        break;
    }
    return displayPrice;
  }

  /**
   * Formats current header.
   * @param usage Header's usage.
   * @return Formatted header. In HTML if usage is EMAIL.
   */
  @SuppressWarnings("incomplete-switch")
  public String title(final Usage usage) {
    String title = "";
    StringBuilder html = new StringBuilder(30);
    switch (usage) {
      case CART:
      case RECAP:
        // In cart and recap the theme name replaces the label, e.g. a theme named Oak gives "Oak",
        // while an unnamed theme falls back to the generic theme header text.
        if (isUsingTheme()) {
          if (theme.get().name() != null && !theme.get().name().isEmpty()) {
            html.append(theme.get().name());
          }
          else {
            html.append(Model.instance().text(Strings.RECAP_THEME_HEADER));
          }
        }
        else {
          html.append(Model.instance().text(Strings.RECAP_SHADE_HEADER));
        }
        title = html.toString();
        break;
      case EMAIL:
        html.append("<h3>");
        if (isUsingTheme()) {
          if (theme.get().name() != null && !theme.get().name().isEmpty()) {
            // Email keeps the label and appends the name, giving the label, " : ", then "Oak", all
            // inside an h3 element.
            html.append(Model.instance().text(Strings.RECAP_THEME_HEADER)).append(" : ").append(theme.get().name());
          }
          else {
            html.append(Model.instance().text(Strings.RECAP_THEME_HEADER));
          }
        }
        else {
          html.append(Model.instance().text(Strings.RECAP_SHADE_HEADER));
        }
        html.append("</h3>");
        title = html.toString();
        break;
    }
    return title;
  }
  
  /**
   * Get total price for shades.
   * @param usage Formatting usage.
   * @return Formatted price.
   */
  @SuppressWarnings("incomplete-switch")
  public String totalPrice(final Usage usage) {
    BigDecimal price;
    // A priced theme gives one theme price; otherwise the shade prices are summed from zero, so an
    // empty shade list yields a zero price.
    if (theme.isPresent() && configuration.themeInstance().hasThemeWithPrice()) {
      price = configuration.prices().themes().price(theme.get());
    }
    else {
      price = BigDecimal.ZERO;
      for (final Shade shade : shades) {
        price = price.add(configuration.prices().parts().price(shade));
      }
    }
    String priceStr = Model.instance().priceAsStringWithMoneySymbol(catalog(), price);
    switch (usage) {
      case EMAIL:
        // Only email prefixes the base price label and adds two line breaks; cart and recap return
        // the bare money string.
        priceStr = Model.instance().formatText(FormatType.BOLD_EMAIL, Model.instance().text(Strings.RECAP_BASE_PRICE)) + " " + priceStr + "<br/><br/>";
        break;
    }
    return priceStr;
  }
  
  /**
   * Are we using theme price ?
   * @return True if theme is present and price used.
   */
  private boolean isUsingTheme() {
    // Tests the theme's own useThemePrice flag, not the configuration-level hasThemeWithPrice
    // check that totalPrice uses.
    return theme.isPresent() && theme.get().useThemePrice();
  }

  @Override
  protected boolean equalsInternal(final _ConfigurationViewItem other) {
    ConfigurationViewShadeHeader otherShade = (ConfigurationViewShadeHeader) other;
    return equal(shades, otherShade.shades) &&
        equal(theme, otherShade.theme);
  }

  @Override
  public int hashCode() {
    // Starting from the type hash keeps hashCode in step with equals, which compares types before
    // fields.
    int result = super.hashCode();
    result = hash(result, shades);
    result = hash(result, theme);
    return result;
  }

  @Override
  protected int compareToInternal(final _ConfigurationViewItem other) {
    // Every shade header ranks equal here; only the type ordinal in compareTo orders them against
    // other items.
    return 0;
  }

}
