/*
 * Holds a furniture part's fixed data, copied from a mutable PartTempData holder, plus runtime
 * state attached later: models, photo, option item id, an OptionManager and the Configuration set
 * by linkTo. Price, catalog, furniture, shade, theme and parametric lookups go through the linked
 * configuration and return zero, null, an empty list or absent while none is linked. Equality and
 * ordering combine id, relationship and a runtime comparison that each subclass defines. Parts
 * with different ids are ordered by the catalog's item sorting. A part can be rebuilt by filling a
 * holder with fillTempData, constructing a new instance from it, then calling copyExtraInfoIn to
 * carry over the runtime extras.
 */
package com.talrerel.osmose.core.model.objects.server;

import com.google.common.base.Optional;
import com.google.common.collect.Lists;
import com.talrerel.osmose.core.model.enums.SortingOrder;
import com.talrerel.osmose.core.model.enums.documents.FileType;
import com.talrerel.osmose.core.model.interfaces.Modifiable;
import com.talrerel.osmose.core.model.interfaces.Optionable;
import com.talrerel.osmose.core.model.interfaces.parts.FurniturePart;
import com.talrerel.osmose.core.model.interfaces.parts.PartInstance;
import com.talrerel.osmose.core.model.objects.runtime.Configuration;
import com.talrerel.osmose.core.model.objects.runtime.ItemSorting;
import com.talrerel.osmose.core.model.objects.runtime.OptionManager;
import com.talrerel.osmose.core.model.objects.runtime.ParametricInformation;
import com.talrerel.osmose.core.model.objects.runtime.ThemeInstance;
import com.talrerel.osmose.core.util.Comparisons;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Collections;
import java.util.List;

public abstract class BasePart implements Optionable, FurniturePart, ItemSorting.Sortable, Serializable {

  /**
   * Resolved lazily by sortingOrderInternal; linkTo clears it so the next comparison reads the new
   * configuration's catalog sorting.
   */
  private SortingOrder cachedSorting;
  private Configuration linkedConfig;

  /**
   * copyExtraInfoIn gives the target this same list object, so later changes to it show in both
   * parts.
   */
  private List<TypedData> models = Lists.newArrayList();

  private Optional<Photo> photo = Optional.absent();

  public Optional<Long> optionItemId = Optional.absent();

  /**
   * Built around this part; its selected option rewrites the reference in reference() and the
   * price in rawPrice(true).
   */
  private final OptionManager option = new OptionManager(this);

  private final long id;
  private final String name;
  private final long position;
  private final String description;
  private final Optional<String> categoriesAsString;
  private final List<String> categories;
  private final Optional<BigDecimal> price;
  private final long catalogId;
  private final String reference;
  private final PartInstance relationship;

  public BasePart(final PartTempData tempData) {
    id = tempData.id;
    name = tempData.name;
    position = tempData.position;
    description = tempData.description;
    categoriesAsString = tempData.categoriesAsString;
    // Parsed once here; an absent string reaches categoriesAsList as null and yields an empty
    // list.
    categories = categoriesAsList(categoriesAsString.orNull());
    price = tempData.price;
    catalogId = tempData.catalogId;
    reference = tempData.reference;
    relationship = tempData.relationship;
  }

  /**
   * Assigns the models list, photo and option item id by reference, so the target shares them with
   * this part; option state is handed to the OptionManager's copyIn.
   */
  protected void copyExtraInfoIn(final BasePart target) {
    target.models = models;
    target.photo = photo;
    target.optionItemId = optionItemId;
    option.copyIn(target.option);
  }

  @Override
  public void linkTo(final Configuration configuration) {
    linkedConfig = configuration;
    // The cached order came from the previous configuration's catalog, so it must be recomputed.
    cachedSorting = null;
  }

  @Override
  public Configuration configuration() {
    return linkedConfig;
  }

  @Override
  public long id() {
    return id;
  }

  @Override
  public String description() {
    return description;
  }

  @Override
  public long catalogId() {
    return catalogId;
  }

  @Override
  public String rawReference() {
    return reference;
  }

  @Override
  public String reference() {
    // Unlike rawReference, passes the stored reference through the currently selected option.
    return option.selected().reference(reference);
  }

  @Override
  public Optional<String> categoriesAsString() {
    return categoriesAsString;
  }

  @Override
  public final void setOptionItemId(final Optional<Long> optionId) {
    optionItemId = optionId;
  }

  @Override
  public String name() {
    return name;
  }

  @Override
  public final List<String> categories() {
    return categories;
  }

  @Override
  public boolean hasPrice() {
    // True only when a raw price exists, a configuration is linked and its computed part price is
    // non-zero; compareTo is used so that 0 and 0.00 both count as zero, which BigDecimal.equals
    // would tell apart.
    return price.isPresent()
        && linkedConfig != null
        && linkedConfig.prices().parts().price(this).compareTo(BigDecimal.ZERO) != 0;
  }

  @Override
  public Optional<BigDecimal> rawPrice(final boolean selected) {
    // With selected true the selected option is applied to the raw price; with false the stored
    // raw price comes back unchanged.
    return selected ? option.selected().price(price) : price;
  }

  @Override
  public BigDecimal price() {
    return linkedConfig == null ? BigDecimal.ZERO : linkedConfig.prices().parts().price(this);
  }

  @Override
  public PartInstance relationship() {
    return relationship;
  }

  @SuppressWarnings("unchecked")
  @Override
  public <T extends BaseTarget> Optional<T> parentTarget() {
    // Needs a linked configuration. A parent id of -1 means the configuration's structure is the
    // container; any other value is looked up as an accessory instance, and the result is absent
    // if none exists.
    final long parentTargetId = relationship.compatibility().targetId;
    final long containerInstanceId = relationship.location().parentId;
    final Optional<? extends Modifiable> container =
        containerInstanceId == -1
            ? Optional.of(configuration().structure())
            : configuration().accessoryForInstanceId(containerInstanceId);
    // The target is found by the compatibility's target id among the container's targets of this
    // part's modifiable type; a missing id gives absent. The cast to T is not checked here, so the
    // caller must ask for the real target class.
    return !container.isPresent()
        ? Optional.<T>absent()
        : Optional.fromNullable(
            (T) container.get().targets(modifiableType()).get(parentTargetId));
  }

  @Override
  public Optional<Photo> photo() {
    return photo;
  }

  @Override
  public void setPhoto(final Optional<Photo> photo) {
    this.photo = photo;
  }

  @Override
  public List<TypedData> getTypedDatas() {
    return models;
  }

  @Override
  public List<Document> getDocuments(final FileType type) {
    return TypedData.documentsFor(models, type);
  }

  @Override
  public Optional<Long> optionItemId() {
    return optionItemId;
  }

  @Override
  public OptionManager optionManager() {
    return option;
  }

  @Override
  public Catalog catalog() {
    return linkedConfig == null ? null : linkedConfig.furniture().catalog();
  }

  @Override
  public Optional<FurnitureVariant> furnitureVariant() {
    return linkedConfig == null ? Optional.<FurnitureVariant>absent() : linkedConfig.furniture().currentVariant();
  }

  @Override
  public boolean isInConfiguration() {
    // Being linked is not enough: the configuration must also report that it contains this part.
    return linkedConfig != null && linkedConfig.contains(this);
  }

  @Override
  public List<Shade> shadesOnItem() {
    final List<Shade> itemShades;
    if (linkedConfig == null) itemShades = Collections.emptyList();
    else {
      // Shades are keyed by the relationship id; a key with no entry gives an empty list instead
      // of null.
      final List<Shade> shadesFromConfig = linkedConfig.shadesByParentId().get(relationship.id());
      itemShades = shadesFromConfig != null ? shadesFromConfig : Collections.<Shade>emptyList();
    }
    return itemShades;
  }

  @Override
  public Furniture linkedFurniture() {
    return linkedConfig == null ? null : linkedConfig.furniture();
  }

  @Override
  public Optional<ThemeInstance> themeInstance() {
    return linkedConfig == null ? Optional.<ThemeInstance>absent() : Optional.of(linkedConfig.themeInstance());
  }

  @Override
  public Optional<ParametricInformation> parametricInformation() {
    return linkedConfig == null || !linkedConfig.hasParametricInformation()
        ? Optional.<ParametricInformation>absent()
        : Optional.of(linkedConfig.parametricInformation());
  }

  @Override
  public String sortingName() {
    return name;
  }

  @Override
  public BigDecimal sortingPrice() {
    // Goes through configuration() with no null check, so unlike price() it needs a linked
    // configuration.
    return configuration().prices().parts().price(this);
  }

  @Override
  public long sortingPosition() {
    return position;
  }

  @Override
  public boolean equals(final Object other) {
    boolean equals = false;
    if (other != null && other instanceof BasePart) {
      @SuppressWarnings("unchecked") final BasePart part = (BasePart) other;
      // Same id and relationship are required first; the subclass's runtime comparison must also
      // return zero.
      equals = part.id == id
          && Comparisons.equal(part.relationship, relationship)
          && compareRuntimeInfo(part) == 0;
    }
    return equals;
  }

  /**
   * Compare runtime information specific to this BasePart. Use this information together with static
   * information to perform equality check.
   *
   * @param part
   *     the part to compare runtime information with.
   *
   * @return zero if equal.
   */
  protected abstract int compareRuntimeInfo(BasePart part);

  @Override
  public int hashCode() {
    // Uses only id and relationship, which equals also requires, so equal parts always hash alike.
    return Comparisons.hash(Comparisons.hash(0, id), relationship);
  }

  @Override
  public int compareTo(final FurniturePart o) {
    int compare = 0;
    if (o.getClass() != getClass()) compare = -1;
    else {
      @SuppressWarnings("unchecked") final BasePart part = (BasePart) o;
      // With equal ids, relationship and then runtime info decide. With different ids and a linked
      // configuration, the catalog sorting decides, and the id comparison stands only on a sorting
      // tie; for example ids 3 and 7 with equal sort keys give a negative result from the ids.
      compare = Comparisons.compareNullable(id, part.id);
      if (compare == 0) {
        compare = Comparisons.compareNullable(relationship, part.relationship);
        if (compare == 0)
          return compareRuntimeInfo(part);
      } else if (configuration() != null) {
        // falls back to the id comparison when the sorting considers both equal
        final int sorted = ItemSorting.compare(this, part, sortingOrderInternal());
        if (sorted != 0) return sorted;
      }
    }
    return compare;
  }

  private SortingOrder sortingOrderInternal() {
    // A null order from the subclass is not cached and is asked for again on the next call;
    // NAME_ASC is used meanwhile and whenever no configuration is linked.
    if (cachedSorting == null && linkedConfig != null)
      cachedSorting = sortingOrder(linkedConfig.furniture().catalog().sorting());
    return cachedSorting == null ? SortingOrder.NAME_ASC : cachedSorting;
  }

  /**
   * See {@link #sortingOrderInternal}.
   */
  protected abstract SortingOrder sortingOrder(ItemSorting sorting);

  /**
   * Copies this part's id, text, position, categories, price, catalog and relationship into data. The caller
   * owns data.
   */
  protected final void fillTempData(final PartTempData data) {
    data.id = id;
    data.name = name;
    data.position = position;
    data.description = description;
    data.categoriesAsString = categoriesAsString;
    data.price = price;
    data.catalogId = catalogId;
    data.reference = reference;
    data.relationship = relationship;
  }

  /**
   * Get the modifiable type for this BasePart.
   *
   * @return the modifiable type.
   */
  protected abstract Modifiable.ModifiableType modifiableType();

  /**
   * Mutable holder read by the BasePart constructor and written by fillTempData; initAsEmpty sets
   * placeholder values before a caller overrides some of them.
   */
  public static class PartTempData {
    public long id;
    public String name;
    public long position;
    public String description;
    public Optional<String> categoriesAsString;
    public Optional<BigDecimal> price;
    public long catalogId;
    public String reference;
    public PartInstance relationship;

    public void initAsEmpty() {
      // Placeholder values: -1 ids and catalog id, empty texts, no categories or price, and a
      // relationship built with -1 compatibility values.
      id = -1;
      name = "";
      description = "";
      position = 0L;
      categoriesAsString = Optional.absent();
      price = Optional.absent();
      catalogId = -1;
      reference = "";
      relationship =
          PartInstance.from(
              Optional.absent(),
              new PartInstance.PartLocation(0, -1, Collections.emptyList()),
              new PartInstance.PartCompatibility(-1, -1));
    }
  }

  /**
   * Get categories (as string) and create a list from them.
   * <p/>
   * Note that the categories will be sorted.
   *
   * @param categoriesAsString
   *     the categories as string.
   *
   * @return a list of categories.
   *
   * @see BasePart#categories
   */
  public static List<String> categoriesAsList(final String categoriesAsString) {
    // Null input gives an empty list; otherwise the string is split on semicolons and sorted, so
    // "wood;glass" gives [glass, wood], and String.split drops trailing empty entries, so "wood;"
    // gives [wood].
    final List<String> categories = Lists.newArrayList();
    if (categoriesAsString != null)
      Collections.addAll(categories, categoriesAsString.split(";"));
    Collections.sort(categories);
    return categories;
  }
}
