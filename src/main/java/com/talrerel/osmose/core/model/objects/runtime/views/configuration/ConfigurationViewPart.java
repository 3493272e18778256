package com.talrerel.osmose.core.model.objects.runtime.views.configuration;

import static com.talrerel.osmose.core.util.Comparisons.compareNullable;
import static com.talrerel.osmose.core.util.Comparisons.compareOptionals;
import static com.talrerel.osmose.core.util.Comparisons.equal;
import static com.talrerel.osmose.core.util.Comparisons.hash;

import com.google.common.base.Joiner;
import com.google.common.base.Optional;
import com.talrerel.osmose.core.model.application.Model;
import com.talrerel.osmose.core.model.enums.application.FormatType;
import com.talrerel.osmose.core.model.enums.application.Strings;
import com.talrerel.osmose.core.model.enums.enums_3d.ModelType;
import com.talrerel.osmose.core.model.interfaces.parts.FurniturePart;
import com.talrerel.osmose.core.model.objects.runtime.Configuration;
import com.talrerel.osmose.core.model.objects.runtime.InstanceState;
import com.talrerel.osmose.core.model.objects.runtime.views.project.ProjectRecapView.ProjectRecapDetailType;
import com.talrerel.osmose.core.model.objects.server.Photo;
import com.talrerel.osmose.core.model.objects.server.Shade;

import java.math.BigDecimal;
import java.util.HashSet;
import java.util.Set;

/**
 * Recap entry for one accessory or shade. Identical parts can be folded into a single entry
 * through addCount, which raises the quantity and records each distinct parent name.
 */
public class ConfigurationViewPart extends _ConfigurationViewItem {
  /**
   * Parts attached to configuration.
   */
  private final FurniturePart part;
  
  /**
   * Optional saved detail state (can be absent)
   */
  private final Optional<InstanceState> userChoosenState;
  
  /**
   * List of parents for an object, may be empty.
   */
  private final Set<String> parents = new HashSet<String>();
  
  /**
   * Number of occurrences.
   */
  private int quantity = 1;
  
  /**
   * Should we display accessory details.
   */
  private boolean displayAccessoryDetails;
  
  /**
   * Constructs a configuration parts view.
   * @param part Part attached to configuration.
   * @param context Configuration context.
   * @param state Part's state.
   * @param parent Part's parent if any.
   */
  public ConfigurationViewPart(final FurniturePart part, final Configuration context, final Optional<InstanceState> state, final Optional<? extends FurniturePart> parent) {
    // Shade parts become SHADE entries, and every other part type is treated as an accessory.
    super(part.partType().equals(ModelType.shade) ? ProjectRecapDetailType.SHADE : ProjectRecapDetailType.ACCESSORY, context);
    this.part = part;
    this.userChoosenState = state;
    addParent(parent);
  }
  
  /**
   * Constructs a configuration parts view.
   * @param part Part attached to configuration.
   * @param context Configuration context.
   * @param parent Part's parent if any.
   */
  public ConfigurationViewPart(final FurniturePart part, final Configuration context, final Optional<? extends FurniturePart> parent) {
    this(part, context, Optional.<InstanceState>absent(), parent);
  }
  
  @Override
  public boolean displayPrice() {
    // A priced theme replaces individual prices. Shades check the configuration's theme and
    // accessories check its assembly theme; any other type keeps only the base flag.
    boolean parentThemeHasPrice = false;
    switch (getType()) {
      case SHADE:
        parentThemeHasPrice = configuration.themeInstance().hasThemeWithPrice();
        break;
      case ACCESSORY:
      parentThemeHasPrice = configuration.assemblyThemeInstance().hasThemeWithPrice();
        break;
    }
    return super.displayPrice() && !parentThemeHasPrice;
  }

  /**
   * Set accessory details display.
   * @param shouldDiplayAccessoryDetails Should we display accessory details.
   */
  public final void setDisplayAccessoryDetails(final boolean shouldDiplayAccessoryDetails) {
    displayAccessoryDetails = shouldDiplayAccessoryDetails;
  }
  
  /**
   * Adds a new parent for current object. Absent parent is skipped.
   * @param parent Optional parent to add.
   */
  private void addParent(final Optional<? extends FurniturePart> parent) {
    // Absent parents and null or empty names are ignored. Because parents is a set, a repeated
    // name is kept once, so the quantity can exceed the number of parents.
    if (parent.isPresent()) {
      final String parentName = parent.get().name();
      if (parentName != null && !parentName.isEmpty()) {
        parents.add(parentName);
      }
    }
  }
  
  /**
   * Gets entry's name.
   * @param usage Usage context.
   * @return Formatted name.
   */
  @SuppressWarnings("incomplete-switch")
  public String name(final Usage usage) {
    String name = null;
    switch (usage) {
      case CART:
        name = part.name();
        break;
      case RECAP:
        name = part.name();
        break;
      case EMAIL:
        name = part.name() + "&nbsp;";
        break;
    }
    return name;
  }
  
  /**
   * Does the current object have multiple occurences.
   * @return True if multiple occurence.
   */
  public boolean hasQuantity() {
    // Quantity starts at 1, so only entries that were counted up report a quantity.
    return quantity > 1;
  }
  
  /**
   * Quantity as string.
   * @param usage Usage context.
   * @return Formatted string.
   */
  @SuppressWarnings("incomplete-switch")
  public String quantity(final Usage usage) {
    StringBuilder html = new StringBuilder(20);
    String quantity = null;
    // Cart gives a bold " (" + multiplier label + count + ")", so a count of 3 ends in "3)". Recap
    // drops the parentheses and the bold. Email keeps the bold but drops the parentheses.
    switch (usage) {
      case CART:
        quantity = Model.instance().formatText(FormatType.BOLD, html.append(" (").append(Model.instance().text(Strings.RECAP_MULTIPLIER)).append(this.quantity).append(")").toString());
        break;
      case RECAP:
        quantity = html.append(Model.instance().text(Strings.RECAP_MULTIPLIER)).append(this.quantity).toString();
        break;
      case EMAIL:
        quantity = Model.instance().formatText(FormatType.BOLD_EMAIL, html.append(Model.instance().text(Strings.RECAP_MULTIPLIER)).append(this.quantity).toString());
        break;
    }
    return quantity;
  }
  
  /**
   * Adds occurrence to current entry.
   * @param parent New parent to add to the entry.
   */
  public void addCount(final Optional<? extends FurniturePart> parent) {
    // Quantity takes part in equals and hashCode, so an entry must not be counted up while it is
    // held in a hash-based collection.
    ++this.quantity;
    addParent(parent);
  }
  
  /**
   * Is object reference available?
   * @return True is refernece exists and is not empty.
   */
  public boolean hasReference() {
    return part.reference() != null && !part.reference().isEmpty();
  }
  
  /**
   * Formats an object reference depending on usage.
   * @param usage Usage context.
   * @return Formatted reference.
   */
  @SuppressWarnings("incomplete-switch")
  public String reference(final Usage usage) {
    String reference = null;
    switch (usage) {
      case RECAP:
      case CART:
        reference = Model.instance().formatText(FormatType.BOLD, Model.instance().text(Strings.RECAP_SHORT_REFERENCE));
        reference += " " + part.reference();
        break;
      case EMAIL:
        reference = "<br/>" + Model.instance().formatText(FormatType.ITALIC_EMAIL, "&nbsp;" + Model.instance().formatText(FormatType.BOLD_EMAIL, Model.instance().text(Strings.RECAP_REFERENCE)) + " " + part.reference());
        break;
    }
    return reference;
  }
  
  /**
   * Does the current entry has unit details to display ?
   * @return True is part's has details and part is displayble.
   */
  public boolean hasUnitDetails() {
    // Only shades can have unit details. The type test comes before the cast, so accessories never
    // reach the cast.
    return !part.partType().equals(ModelType.shade) ? false : ((Shade) part).hasUnitDetails(true);
  }
  
  /**
   * Get HTML formatted shade details.
   * @param usage Usage for display.
   * @return HTML formatted string with units and surface details.
   */
  public String unitDetails(final Usage usage) {
    // The part is cast to Shade without a check, so callers should first confirm hasUnitDetails.
    String html = part.configuration().prices().parts().numberOfUnitsDetails((Shade) part, displayPrice()).or("");
    switch (usage) {
      case RECAP:
      case CART:
        break;
      case EMAIL:
        html = "<br/>" + Model.instance().formatText(FormatType.ITALIC_EMAIL, "&nbsp;" + html);
        break;
    }
    return html;
  }

  
  /**
   * Do we have to display part's price ?
   * @return True is we must.
   */
  public boolean displayPartPrice() {
    return displayPrice() && part.hasPrice();
  }
  
  /**
   * Get part's formatted price.
   * @param usage Usage context.
   * @return Formatted HTML price.
   */
  @SuppressWarnings("incomplete-switch")
  public String price(final Usage usage) {
    String price = null;
    // The price comes from the part's own configuration, not from the view's context
    // configuration.
    final BigDecimal partPrice = part.configuration().prices().parts().price(part);
    switch(usage) {
      case CART:
        price = Model.instance().formatText(FormatType.ITALIC, Model.instance().priceAsStringWithMoneySymbol(catalog(), partPrice));
        break;
      case RECAP:
        price = Model.instance().priceAsStringWithMoneySymbol(catalog(), partPrice);
        break;
      case EMAIL:
        price = Model.instance().formatText(FormatType.ITALIC_EMAIL, Model.instance().priceAsStringWithMoneySymbol(catalog(), partPrice));
        break;
    }
    return price;
  }
  
  /**
   * Has current object a description ?
   * @return True if object has an opaque or rotated state, parents shown (accessory details on) or a description.
   */
  public boolean hasDescription() {
    boolean hasDescription = false;
    if (userChoosenState.isPresent()) {
      hasDescription = userChoosenState.get().isOpaque() || userChoosenState.get().isRotated();
    }
    return hasDescription || !parents.isEmpty() && displayAccessoryDetails || part.description() != null && !part.description().isEmpty();
  }
  
  @SuppressWarnings("incomplete-switch")
  public String description(final Usage usage) {
    StringBuilder html = new StringBuilder(50);
    
    //  Append saved state infos if present..
    //  -----------------------------------------
    if (userChoosenState.isPresent()) {
      if (userChoosenState.get().isOpaque()) {
        html.append(Model.instance().text(Strings.RECAP_OPAQUE));
      }
      if (userChoosenState.get().isRotated()) {
        if (html.length() > 0) {
          html.append(", ");
        }
        html.append(Model.instance().text(Strings.RECAP_ROTATED));
      }
    }
    
    //    Append saved parents if any.
    //  -----------------------------------------
    if (!parents.isEmpty() && displayAccessoryDetails) {
      if (html.length() > 0) {
        html.append("<br/>");
      }
      // Parent order follows HashSet iteration, not the order in which parents were added.
      String listOfParents;
      switch (usage) {
        case CART:
        case RECAP:
          // Cart and recap show a comma list cut to its first 40 characters plus the ellipsis
          // text, so a 55-character list keeps 40 characters. Email puts each parent on its own
          // indented dash line.
          final CharSequence allParents = Joiner.on(", ").join(parents);
          listOfParents = allParents.toString();
          String ellipse = Model.instance().text(Strings.ELLIPSIZE_SYMBOL);
          if (allParents.length() > 40) {
            StringBuilder secureName = new StringBuilder(allParents);
            secureName.delete(40, secureName.length());
            secureName.append(ellipse);
            listOfParents = secureName.toString();
          }
          break;
        default:
          listOfParents = "<br/>&nbsp;&nbsp;- " + Joiner.on("<br/>&nbsp;&nbsp;- ").join(parents);
          break;
      }
      html.append(Model.instance().text(Strings.RECAP_ON)).append(" ").append(listOfParents);
    }
    
    //    Append part description if any.
    //  ---------------------------------------
    if (part.description() != null && !part.description().isEmpty()) {
      //  Separate from previous content with a <br/> for email, a newline otherwise.
      if (html.length() > 0) {
        if (usage == Usage.EMAIL) {
          html.append("<br/>");
        }
        else {
          html.append(Model.instance().text(Strings.NEWLINE));
        }
      }

      html.append(part.description());
    }
    
    //    Format Html if needed
    //  ---------------------------------------
    String resultStr = null;
    switch (usage) {
      case CART:
      case RECAP:
        resultStr = html.toString();
        break;
      case EMAIL:
        // Email output is never empty: with no content it still yields a break and an italic
        // non-breaking space.
        resultStr = "<br/>" + Model.instance().formatText(FormatType.ITALIC_EMAIL, html.insert(0, "&nbsp;").toString());
        break;
    }
    return resultStr;
  }

  public boolean hasPhoto() {
    return part.photo().isPresent();
  }

  public Optional<Photo> photo() {
    return part.photo();
  }
  
  /**
   * Describe can be merged with other next to this one.
   * The rules are pretty simple.
   * Items must be similar on :
   * - Type, Part, prices, state
   * Plus there are different more depending on type :
   * - Accessories : Nothing more to add to Type,Part,State & Prices.
   * - Shades : They must have same surface to fill too.
   * @param otherPart The other part to check if it can be merged with current object.
   * @return True if the entries can be merged.
   */
  public boolean canBeMergedWith(final ConfigurationViewPart otherPart) {
    //    Entry only merge if :
    //    - Accessories or shades.
    //    - Based on the same part. (db part, so same reference id.)
    //    - The prices are the same.
    //    - States are compatible ( absent vs absent, or same type with values.)
    if (otherPart.getType() != getType()) {
      return false;
    }
    // Check parts by id.
    if (!equal(part.id(), otherPart.part.id())) {
      return false;
    }
    //    Check prices.
    if (!equal(configuration.prices().parts().price(part), otherPart.configuration.prices().parts().price(otherPart.part))) {
      return false;
    }
    //    Check states.
    if (!equal(userChoosenState, otherPart.userChoosenState)) {
      return false;
    }
    //    Accessories merge if reached here, we can return true as thye merge.
    if (getType() == ProjectRecapDetailType.ACCESSORY) {
      return true;
    }
    //    Shade need to check additional info.
    if (getType() == ProjectRecapDetailType.SHADE) {
      // The cast is sound because the constructor gives the SHADE type only to shade parts.
      return equal(((Shade) part).surfaceToFill(), ((Shade) otherPart.part).surfaceToFill());
    }
    return false;
  }
  
  @Override
  protected boolean equalsInternal(final _ConfigurationViewItem otherItem) {
    ConfigurationViewPart other = (ConfigurationViewPart) otherItem;
    // Parents and the accessory-details flag are not part of equality.
    return equal(part, other.part) &&
        equal(userChoosenState, other.userChoosenState) &&
        equal(quantity, other.quantity);
  }

  @Override
  public int hashCode() {
    int hashCode = 0;
    hashCode = hash(hashCode, part);
    hashCode = hash(hashCode, userChoosenState);
    hashCode = hash(hashCode, quantity);
    return hashCode;
  }

  @Override
  protected int compareToInternal(final _ConfigurationViewItem otherItem) {
    ConfigurationViewPart other = (ConfigurationViewPart) otherItem;
    //  Boolean comparison first.
    int comparison = compareNullable(displayAccessoryDetails, ((ConfigurationViewPart) otherItem).displayAccessoryDetails);
    if (comparison == 0) {
      comparison = part.compareTo(other.part);
    }
    if (comparison == 0) {
      comparison = compareOptionals(userChoosenState, other.userChoosenState);
    }
    return comparison;
  }
}
