/*
 * Chooses an Option for an item by matching the item's current state against a sorted list of
 * candidates, each pairing an option with the parameter values it requires. initialize stores and
 * sorts the candidates, then runs refreshSelection. refreshSelection derives the item's shade
 * references, furniture variant and string and number slot values, then picks the first candidate
 * whose set parameters all match. The catalog's option configuration decides what each slot holds
 * and which operator tests it. When no candidate matches, or before initialization, the selected
 * option is a shared default with id -1.
 */
package com.talrerel.osmose.core.model.objects.runtime;

import com.google.common.base.Optional;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.talrerel.osmose.core.model.interfaces.Optionable;
import com.talrerel.osmose.core.model.objects.server.Catalog;
import com.talrerel.osmose.core.model.objects.server.FurnitureVariant;
import com.talrerel.osmose.core.model.objects.server.Option;
import com.talrerel.osmose.core.model.objects.server.Shade;
import com.talrerel.osmose.core.model.objects.server.Zone;
import com.talrerel.osmose.core.util.Comparisons;

import java.io.Serializable;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * Selects the option of an item among its candidates.
 *
 * @see Catalog.OptionConfiguration
 */
public class OptionManager implements Serializable {

  /**
   * Both counts must agree with the five string and five number fields of OptionParams and with
   * the switches that read them; a larger count makes those switches throw.
   */
  private static final int STRING_FIELD_COUNT = 5;
  private static final int NUMBER_FIELD_COUNT = 5;
  /**
   * A single shared instance, returned whenever no candidate matches.
   */
  private static final Option DEFAULT_OPTION = new Option(-1L, Optional.absent(), Optional.absent(), Optional.absent());

  private final Optionable optionable;
  private boolean isInitialized;

  /** Values used to pick the right option, sorted by their natural order. */
  private List<Candidate> candidates = Lists.newArrayList();

  /**
   * Starts as the default so that selected() has a value before initialize runs.
   */
  private Option selectedOption = DEFAULT_OPTION;

  public OptionManager(final Optionable optionable) {
    this.optionable = optionable;
  }

  /**
   * Copies this manager's state into the given one. Its candidate list is refilled with the same
   * Candidate objects, and the selection and the initialized flag are copied without recomputing
   * the selection.
   */
  public final void copyIn(final OptionManager copy) {
    copy.candidates.clear();
    copy.candidates.addAll(candidates);
    copy.selectedOption = this.selectedOption;
    copy.isInitialized = isInitialized;
  }

  public final boolean isInitialized() {
    return isInitialized;
  }

  public final void initialize(final List<Candidate> candidates) {
    // The given list is kept rather than copied and is sorted in place, so the caller's list is
    // reordered too. Order matters because refreshSelection takes the first match, so it decides
    // which of several matching options wins.
    this.candidates = candidates;
    Collections.sort(this.candidates);
    this.isInitialized = true;
    // The selection is refreshed at once so that selected() reflects the new candidates.
    this.refreshSelection();
  }

  public final Option selected() {
    return this.selectedOption;
  }

  /** Selects the first of the {@link #candidates} matching the current state of the item. */
  public final void refreshSelection() {
    // Reset first, so the default stays selected when nothing matches.
    this.selectedOption = DEFAULT_OPTION;

    // Compute data used to filter options
    final List<BaseThemeInstance.ThemeItem> themeItems = themeItemsOf(optionable);
    // Theme items of the linked furniture feed the structure shade categories slot; themeItemsOf
    // returns an empty list for a null furniture.
    final List<BaseThemeInstance.ThemeItem> structureThemeItems =
        themeItemsOf(optionable.linkedFurniture());

    // Compute shade references
    final StringBuilder builder = new StringBuilder(themeItems.size() * 15);
    // References are joined with a bar in item order, so A and B give "A|B"; a candidate must list
    // them in the same order to match.
    for (final BaseThemeInstance.ThemeItem themeItem : themeItems) {
      if (builder.length() > 0) {
        builder.append("|");
      }
      builder.append(themeItem.reference());
    }
    final String shadeReferences = builder.toString();

    // Compute furniture variant
    final Optional<FurnitureVariant> variantOpt = optionable.furnitureVariant();
    // Without a variant this is null, which only candidates with no variant can match, since a
    // non-null candidate value never equals null.
    final String furnitureVariant = variantOpt.isPresent() ? variantOpt.get().reference() : null;

    final Map<Integer, String> stringFieldValues =
        computeStringValues(optionable, themeItems, structureThemeItems);
    // Both maps are computed once per refresh and reused for every candidate.
    final Map<Integer, Double> numberFieldValues = computeNumberValues(optionable);

    // Try to find the matching candidate
    for (final Candidate candidate : this.candidates) {
      // A null variant or null shade references on the candidate means no constraint; every other
      // field the candidate sets must pass its slot check.
      if ((null == candidate.params.variant
              || candidate.params.variant.equals(furnitureVariant))
          && (candidate.params.shadeReferences == null
              || candidate.params.shadeReferences.equals(shadeReferences))
          && areStringFieldsValid(candidate.params, stringFieldValues)
          && areNumberFieldsValid(candidate.params, numberFieldValues)) {
        this.selectedOption = candidate.option;
        break;
      }
    }
  }

  /**
   * Computes the string field values of the item for the slots {@code 1-5}, as configured by its
   * catalog.
   *
   * @param optionable Object carrying the important informations.
   * @return A sparse map of values to use for selection via the catalog.
   */
  private Map<Integer, String> computeStringValues(
      final Optionable optionable,
      final List<BaseThemeInstance.ThemeItem> themeItems,
      final List<BaseThemeInstance.ThemeItem> structureThemeItems) {

    final Catalog catalog = optionable.catalog();
    final Map<Integer, String> result;
    // Without a catalog the map is empty, so any candidate that sets a string field fails to
    // match.
    if (null == catalog) {
      // Insufficient datas, no fields will be valued.
      result = Collections.emptyMap();
    } else {
      result = Maps.newHashMapWithExpectedSize(STRING_FIELD_COUNT);
      // Slots are numbered from 1. Slots the catalog leaves unconfigured stay absent from the map.
      for (int id = 1; id <= STRING_FIELD_COUNT; ++id) {
        final Catalog.OptionConfiguration.StringFieldConfiguration configuration =
            catalog.optionConfiguration().stringConfiguration(id);

        if (configuration != null) {
          // putting null values in the map is fine in this context, set explicitly for clarity
          switch (configuration.stringContent) {
            case FURNITURE_REFERENCE:
              result.put(id, optionable.linkedFurniture().reference());
              break;
            case SHADE_CATEGORIES:
              result.put(id, shadeCategoriesOf(themeItems));
              break;
            case STRUCTURE_SHADE_CATEGORIES:
              result.put(id, shadeCategoriesOf(structureThemeItems));
              break;
            // Only the three string contents above are handled; any other throws.
            default:
              throw new IllegalArgumentException(
                  "Unsupported string content : " + configuration.stringContent);
          }
        }
      }
    }

    return result;
  }

  private boolean areStringFieldsValid(
      final OptionParams candidateParams, final Map<Integer, String> stringFieldValues) {
    // Each field the candidate sets needs an item value in the same slot, and that value must pass
    // the slot's operator.
    for (int fieldIndex = 1; fieldIndex <= STRING_FIELD_COUNT; ++fieldIndex) {
      final String candidateValue = getCandidateStringValue(fieldIndex, candidateParams);
      if (candidateValue != null) {
        final String compatibleValue = stringFieldValues.get(fieldIndex);

        // A missing or null item value rejects the candidate. The map only holds a non-null value
        // when the catalog exists and the slot is configured, so the catalog lookup below is only
        // reached in that case.
        if (compatibleValue == null) {
          return false;
        }

        // The candidate value is the expected one, and the item's value is tested against it.
        if (!operatorResult(
            candidateValue,
            compatibleValue,
            this.optionable.catalog().optionConfiguration()
                .stringConfiguration(fieldIndex).operator)) {
          return false;
        }
      }
    }

    return true;
  }

  /**
   * Maps slot numbers 1 to 5 to the matching string field; any other number throws.
   */
  private String getCandidateStringValue(final int fieldIndex, final OptionParams candidateParams) {
    final String result;
    switch (fieldIndex) {
      case 1:
        result = candidateParams.string1;
        break;
      case 2:
        result = candidateParams.string2;
        break;
      case 3:
        result = candidateParams.string3;
        break;
      case 4:
        result = candidateParams.string4;
        break;
      case 5:
        result = candidateParams.string5;
        break;
      default:
        throw new IllegalArgumentException("Unsupported string field id : " + fieldIndex);
    }

    return result;
  }

  /**
   * Computes the numeric field values of the item for the slots {@code 1-5}, as configured by its
   * catalog.
   *
   * @param optionable Object carrying the important informations.
   * @return A sparse map of values to use for selection via the catalog.
   */
  private Map<Integer, Double> computeNumberValues(final Optionable optionable) {

    final Catalog catalog = optionable.catalog();
    final Map<Integer, Double> result;
    if (null == catalog) {
      // Insufficient datas, no fields will be valued.
      result = Collections.emptyMap();
    } else {
      result = Maps.newHashMapWithExpectedSize(NUMBER_FIELD_COUNT);

      // Number slots follow the same pattern as string slots, but their values come from the
      // item's parametric information.
      final Optional<ParametricInformation> parametricOpt = optionable.parametricInformation();
      for (int id = 1; id <= NUMBER_FIELD_COUNT; ++id) {
        final Catalog.OptionConfiguration.NumberFieldConfiguration configuration =
            catalog.optionConfiguration().numberConfiguration(id);

        if (configuration != null) {
          // putting null values in the map is fine in this context, set explicitly for clarity
          switch (configuration.numberContent) {
            case DOOR_HEIGHT:
              // Height and width are converted to double to compare with the candidate's Double
              // values. Without parametric information the slot holds null, which rejects any
              // candidate that sets it.
              if (parametricOpt.isPresent()) {
                result.put(id, (double) parametricOpt.get().height);
              } else {
                result.put(id, null);
              }
              break;
            case DOOR_WIDTH:
              if (parametricOpt.isPresent()) {
                result.put(id, (double) parametricOpt.get().individualDoorWidth);
              } else {
                result.put(id, null);
              }
              break;
            default:
              throw new IllegalArgumentException(
                  "Unsupported number content : " + configuration.numberContent);
          }
        }
      }
    }

    return result;
  }

  private boolean areNumberFieldsValid(
      final OptionParams candidateParams, final Map<Integer, Double> numberFieldValues) {
    for (int fieldIndex = 1; fieldIndex <= NUMBER_FIELD_COUNT; ++fieldIndex) {
      final Double candidateValue = getCandidateNumberValue(fieldIndex, candidateParams);
      if (candidateValue != null) {
        final Double compatibleValue = numberFieldValues.get(fieldIndex);

        // As with strings, a null item value rejects the candidate.
        if (compatibleValue == null) {
          return false;
        }

        if (!operatorResult(
            candidateValue,
            compatibleValue,
            this.optionable.catalog().optionConfiguration()
                .numberConfiguration(fieldIndex).operator)) {
          return false;
        }
      }
    }

    return true;
  }

  /**
   * Maps slot numbers 1 to 5 to the matching number field; any other number throws.
   */
  private Double getCandidateNumberValue(final int fieldIndex, final OptionParams candidateParams) {
    final Double result;
    switch (fieldIndex) {
      case 1:
        result = candidateParams.number1;
        break;
      case 2:
        result = candidateParams.number2;
        break;
      case 3:
        result = candidateParams.number3;
        break;
      case 4:
        result = candidateParams.number4;
        break;
      case 5:
        result = candidateParams.number5;
        break;
      default:
        throw new IllegalArgumentException("Unsupported number field id : " + fieldIndex);
    }

    return result;
  }

  /**
   * expected is the candidate's value and item is the item's value. Classic operators go through
   * compareTo; the rest are handled here.
   */
  private static <T extends Comparable<T>> boolean operatorResult(
      final T expected, final T item, final Catalog.OptionConfiguration.Operator operator) {
    final boolean result;
    if (operator.isClassic()) {
      result = classicOperatorResult(expected, item, operator);
    } else {
      switch (operator) {
        case STARTS_WITH:
          // Starts-with uses the candidate value as a prefix of the item value, so candidate "AB"
          // matches item "ABC" but not "XAB"; it is only defined for strings.
          if (expected.getClass().equals(String.class)) {
            result = ((String) item).startsWith((String) expected);
          } else {
            throw new IllegalArgumentException(
                "\"starts with\" operator requires a string input, received "
                    + expected.getClass().getSimpleName());
          }
          break;
        default:
          throw new IllegalArgumentException("Unsupported operator : " + operator.name());
      }
    }

    return result;
  }

  private static <T extends Comparable<T>> boolean classicOperatorResult(
      final T a, final T b, final Catalog.OptionConfiguration.Operator operator) {
    final boolean result;

    // compareValue compares the candidate to the item, so the cases below read from the item's
    // side.
    final int compareValue = a.compareTo(b);
    switch (operator) {
      case EQUALS:
        result = compareValue == 0;
        break;
      case LESS_OR_EQUALS:
        // A candidate at least as large as the item means the item is at most the candidate; for
        // example, candidate 2000 and item 1800 give a positive compareValue and a match.
        result = compareValue >= 0;
        break;
      case MORE_OR_EQUALS:
        // A candidate at most the item means the item is at least the candidate.
        result = compareValue <= 0;
        break;
      default:
        throw new IllegalArgumentException("Unsupported operator : " + operator.name());
    }

    return result;
  }

  /**
   * Merges the categories of all items into a sorted set without duplicates, then joins them with
   * a bar; items with oak and wood plus an item with oak give "oak|wood". An empty input, or items
   * with no categories at all, give null, which leaves the slot without a value.
   */
  private static String shadeCategoriesOf(final List<BaseThemeInstance.ThemeItem> themeItems) {
    final String result;
    if (themeItems.isEmpty()) {
      result = null;
    } else {
      final SortedSet<String> categories = new TreeSet<>();
      for (final BaseThemeInstance.ThemeItem themeItem : themeItems) {
        categories.addAll(themeItem.categories());
      }

      if (categories.isEmpty()) {
        result = null;
      } else {
        final StringBuilder builder = new StringBuilder(10);
        for (final String category : categories) {
          if (builder.length() > 0) {
            builder.append("|");
          }
          builder.append(category);
        }

        result = builder.toString();
      }
    }

    return result;
  }

  /**
   * A null item gives an empty list.
   */
  private static List<BaseThemeInstance.ThemeItem> themeItemsOf(final Optionable optionable) {
    final List<BaseThemeInstance.ThemeItem> themeItems = Lists.newArrayList();
    if (null != optionable) {
      // Items in a configuration use the shades placed directly on them. Other items look up the
      // theme instance's item on each zone, skipping zones with no item or an empty reference.
      // Without a theme instance the list stays empty.
      if (optionable.isInConfiguration()) {
        for (final Shade shade : optionable.shadesOnItem()) {
          themeItems.add(BaseThemeInstance.ThemeItem.of(shade));
        }
      } else {
        final Optional<ThemeInstance> themeInstanceOpt = optionable.themeInstance();
        if (themeInstanceOpt.isPresent()) {
          for (final Zone zone : optionable.zones()) {
            final Optional<BaseThemeInstance.ThemeItem> themeItemOpt =
                themeInstanceOpt.get().itemOnTarget(zone.id());
            if (themeItemOpt.isPresent() && !themeItemOpt.get().reference().isEmpty()) {
              themeItems.add(themeItemOpt.get());
            }
          }
        }
      }
    }

    return themeItems;
  }

  // ##################################################################################################################
  // # STATIC SUB-CLASSES
  // ##################################################################################################################

  /** An object storing values used to pick an Option. */
  public static class OptionParams implements Serializable, Comparable<OptionParams> {

    /**
     * compareTo compares itemId first, so sorted candidates are grouped by item id before any
     * other field.
     */
    public final long itemId;
    public String shadeReferences;
    public String variant;
    public String string1;
    public String string2;
    public String string3;
    public String string4;
    public String string5;
    public Double number1;
    public Double number2;
    public Double number3;
    public Double number4;
    public Double number5;

    public OptionParams(final long itemId) {
      this.itemId = itemId;
    }

    /**
     * equals, hashCode and compareTo use the same thirteen fields in the same order; a new field
     * must be added to all three to keep them consistent.
     */
    @Override
    public boolean equals(final Object o) {
      final boolean result;

      if (null == o || o.getClass() != this.getClass()) {
        result = false;
      } else {
        final OptionParams other = (OptionParams) o;
        result = Comparisons.equal(Long.valueOf(this.itemId), Long.valueOf(other.itemId))
            && Comparisons.equal(this.variant, other.variant)
            && Comparisons.equal(this.shadeReferences, other.shadeReferences)
            && Comparisons.equal(this.string1, other.string1)
            && Comparisons.equal(this.string2, other.string2)
            && Comparisons.equal(this.string3, other.string3)
            && Comparisons.equal(this.string4, other.string4)
            && Comparisons.equal(this.string5, other.string5)
            && Comparisons.equal(this.number1, other.number1)
            && Comparisons.equal(this.number2, other.number2)
            && Comparisons.equal(this.number3, other.number3)
            && Comparisons.equal(this.number4, other.number4)
            && Comparisons.equal(this.number5, other.number5);
      }

      return result;
    }

    @Override
    public int hashCode() {
      // Folds each field into the running hash, starting from 0, innermost first, in the same
      // order equals uses.
      return Comparisons.hash(
          Comparisons.hash(
              Comparisons.hash(
                  Comparisons.hash(
                      Comparisons.hash(
                          Comparisons.hash(
                              Comparisons.hash(
                                  Comparisons.hash(
                                      Comparisons.hash(
                                          Comparisons.hash(
                                              Comparisons.hash(
                                                  Comparisons.hash(
                                                      Comparisons.hash(0, Long.valueOf(this.itemId)),
                                                      this.variant),
                                                  this.shadeReferences),
                                              this.string1),
                                          this.string2),
                                      this.string3),
                                  this.string4),
                              this.string5),
                          this.number1),
                      this.number2),
                  this.number3),
              this.number4),
          this.number5);
    }

    /**
     * Orders by item id, then variant, shade references, strings 1 to 5 and numbers 1 to 5, moving
     * on only while the fields are equal; refreshSelection scans candidates in this order.
     */
    @Override
    public int compareTo(final OptionParams other) {
      int diff = Comparisons.compareNullable(Long.valueOf(this.itemId), Long.valueOf(other.itemId));
      if (diff == 0) {
        diff = Comparisons.compareStrings(this.variant, other.variant);
      }
      if (diff == 0) {
        diff = Comparisons.compareStrings(this.shadeReferences, other.shadeReferences);
      }
      if (diff == 0) {
        diff = Comparisons.compareStrings(this.string1, other.string1);
      }
      if (diff == 0) {
        diff = Comparisons.compareStrings(this.string2, other.string2);
      }
      if (diff == 0) {
        diff = Comparisons.compareStrings(this.string3, other.string3);
      }
      if (diff == 0) {
        diff = Comparisons.compareStrings(this.string4, other.string4);
      }
      if (diff == 0) {
        diff = Comparisons.compareStrings(this.string5, other.string5);
      }
      if (diff == 0) {
        diff = Comparisons.compareNullable(this.number1, other.number1);
      }
      if (diff == 0) {
        diff = Comparisons.compareNullable(this.number2, other.number2);
      }
      if (diff == 0) {
        diff = Comparisons.compareNullable(this.number3, other.number3);
      }
      if (diff == 0) {
        diff = Comparisons.compareNullable(this.number4, other.number4);
      }
      if (diff == 0) {
        diff = Comparisons.compareNullable(this.number5, other.number5);
      }
      return diff;
    }
  }

  /** Association of an {@link Option} with the {@link OptionParams} used to match it. */
  public static final class Candidate implements Serializable, Comparable<Candidate> {

    public final Option option;
    public final OptionParams params;

    public Candidate(final Option option, final OptionParams params) {
      this.option = option;
      this.params = params;
    }

    /**
     * equals and hashCode both use params and option, which keeps the two consistent.
     */
    @Override
    public final boolean equals(final Object o) {
      final boolean result;

      if (null == o || o.getClass() != this.getClass()) {
        result = false;
      } else {
        final Candidate other = (Candidate) o;
        result =
            Comparisons.equal(this.params, other.params)
                && Comparisons.equal(this.option, other.option);
      }

      return result;
    }

    @Override
    public final int hashCode() {
      return Comparisons.hash(Comparisons.hash(0, this.params), this.option);
    }

    @Override
    public final int compareTo(final Candidate other) {
      // Candidates with equal params are ordered by the option's own comparison.
      int diff = this.params.compareTo(other.params);
      if (diff == 0) {
        diff = this.option.compareTo(other.option);
      }
      return diff;
    }
  }
}
