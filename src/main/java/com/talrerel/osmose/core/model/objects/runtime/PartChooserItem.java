package com.talrerel.osmose.core.model.objects.runtime;

import com.google.common.base.Optional;
import com.talrerel.osmose.core.model.interfaces.parts.FurniturePart;
import com.talrerel.osmose.core.model.objects.server.Theme;

import java.io.Serializable;

/**
 * One entry of the part chooser: a part (accessory or shade) or a theme to choose, or the header
 * of a section, in the section of the given number. Headers carry the section's title and the
 * photo of the part currently applied there. Entries sort by their section number.
 */
public class PartChooserItem implements Serializable, Comparable<PartChooserItem> {

    private final int sectionNumber;
    private final Optional<String> name;
    private final Optional<FurniturePart> part;
    private final Optional<Theme> theme;
    private Optional<PartChooserItem> sectionHeader = Optional.absent();
    private Optional<String> photo = Optional.absent();

    private PartChooserItem(final int sectionNumber, final Optional<String> name,
                            final Optional<FurniturePart> part, final Optional<Theme> theme) {
        this.sectionNumber = sectionNumber;
        this.name = name;
        this.part = part;
        this.theme = theme;
    }

    /** An entry that only opens its section. */
    public PartChooserItem(final int sectionNumber) {
        this(sectionNumber, Optional.<String>absent(), Optional.<FurniturePart>absent(), Optional.<Theme>absent());
    }

    /** The header of a section. */
    public PartChooserItem(final int sectionNumber, final String name) {
        this(sectionNumber, Optional.fromNullable(name), Optional.<FurniturePart>absent(), Optional.<Theme>absent());
    }

    public PartChooserItem(final int sectionNumber, final FurniturePart part) {
        this(sectionNumber, Optional.<String>absent(), Optional.of(part), Optional.<Theme>absent());
    }

    public PartChooserItem(final int sectionNumber, final Theme theme) {
        this(sectionNumber, Optional.<String>absent(), Optional.<FurniturePart>absent(), Optional.of(theme));
    }

    public PartChooserItemType type() {
        return theme.isPresent() ? PartChooserItemType.THEME_ITEM
                : part.isPresent() ? PartChooserItemType.PART_ITEM
                : name.isPresent() ? PartChooserItemType.HEADER : PartChooserItemType.EMPTY;
    }

    /** The title of a section header. */
    public String text() {
        return name.orNull();
    }

    /** Entries of the same section choosing the same part or theme (or headers of the same name) are equal. */
    @Override
    public boolean equals(final Object other) {
        if (!(other instanceof PartChooserItem)) {
            return false;
        }
        final PartChooserItem that = (PartChooserItem) other;
        return sectionNumber == that.sectionNumber && name.equals(that.name) && part.equals(that.part)
                && theme.equals(that.theme);
    }

    @Override
    public int hashCode() {
        return java.util.Objects.hash(sectionNumber, name, part, theme);
    }

    public int sectionNumber() {
        return sectionNumber;
    }

    @Override
    public int compareTo(final PartChooserItem other) {
        return Integer.compare(sectionNumber, other.sectionNumber);
    }

    public Optional<String> name() {
        return name;
    }

    /** The part of a part entry; null for headers and themes. */
    public FurniturePart part() {
        return part.orNull();
    }

    /** The theme of a theme entry; null otherwise. */
    public Theme theme() {
        return theme.orNull();
    }

    public Optional<PartChooserItem> sectionHeader() {
        return sectionHeader;
    }

    public void setSectionHeader(final Optional<PartChooserItem> sectionHeader) {
        this.sectionHeader = sectionHeader;
    }

    public Optional<String> photo() {
        return photo;
    }

    public void setPhoto(final Optional<String> photo) {
        this.photo = photo;
    }

    /** What an entry chooses. */
    public enum PartChooserItemType {
        PART_ITEM,
        THEME_ITEM,
        HEADER,
        EMPTY
    }
}
