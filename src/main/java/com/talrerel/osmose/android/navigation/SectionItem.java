package com.talrerel.osmose.android.navigation;

import com.google.common.base.Optional;
import com.talrerel.osmose.core.app.toolbox.PartChooserRepository;
import com.talrerel.osmose.core.util.Comparisons;

import java.io.Serializable;

/** Model class used in section navigation stack. */
public class SectionItem implements Serializable {

  /** Specifies What a stack should show for that item. */
  public final SectionContentType contentType;

  /** Section. Set if we need to show a section details, or items of the section. */
  public final Optional<PartChooserRepository.PartChooserPair> section;

  /**
   * Instantiates a new SectionItem, used to show a screen for this model.
   *
   * @param contentType Type of content this item represents
   */
  public SectionItem(final SectionContentType contentType) {
    // Creates an item with no section attached.
    this(contentType, Optional.absent());
  }

  /**
   * Instantiate a new SectionItem, used to show the items for that section.
   *
   * @param section Section to display.
   */
  public SectionItem(final PartChooserRepository.PartChooserPair section) {
    // Always ITEMS_OF_SECTION, with the given section attached.
    this(SectionContentType.ITEMS_OF_SECTION, Optional.of(section));
  }

  /**
   * Private constructor
   *
   * @param contentType Type of content for that model.
   * @param section Section to display.
   */
  private SectionItem(final SectionContentType contentType, final Optional<PartChooserRepository.PartChooserPair> section) {
    super();
    this.contentType = contentType;
    this.section = section;
  }

  @Override
  public boolean equals(final Object o) {
    boolean equal = false;
    if (o != null && o.getClass() == SectionItem.class) {
      final SectionItem that = (SectionItem) o;
      equal = Comparisons.equal(contentType, that.contentType) && Comparisons.equal(section, that.section);
    }
    return equal;
  }

  @Override
  public int hashCode() {
    // Hashes the same two fields equals compares.
    return Comparisons.hash(Comparisons.hash(0, contentType), section);
  }

  /** Counterpart of {@link NavigationState.DisplayContent} for section navigation. */
  public enum SectionContentType {
    /** Items of all sections, with their sections. */
    ALL_ITEMS_WITH_SECTIONS,
    /** List of sections. */
    SECTION_LIST,
    /** Items of a given section. */
    ITEMS_OF_SECTION,
  }
}
