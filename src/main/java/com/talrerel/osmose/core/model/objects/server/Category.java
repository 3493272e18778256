/*
 * Builds a catalog category from a CategoryTempData, copying each field once. Only the photo and
 * the list of sub-categories change afterwards. The tree is linked both ways: the parent is set at
 * construction, while children are appended later through addCategoryChildren. The children list
 * is therefore empty until that method is called. No equals or hashCode is defined, so two
 * category instances compare by identity.
 */
package com.talrerel.osmose.core.model.objects.server;

import com.google.common.base.Optional;
import com.talrerel.osmose.core.model.enums.SortingOrder;
import com.talrerel.osmose.core.util.PhotoStyle;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * A category of a catalog: it holds furnitures or captures, or sub-categories.
 */
public class Category implements Serializable {

    private final long id;
    /**
     * Copied separately from parent. The id is always a number, while parent holds whatever
     * Optional the data carried, so the two can disagree.
     */
    private final long parentId;
    private final String name;
    private final boolean hasFurnitures;
    private final boolean hasCaptures;
    private final boolean isMainCategory;
    private final Catalog catalog;
    private final long position;
    private final String shortName;
    private final String subtitle;
    private final PhotoStyle photoStyle;
    private final boolean isParametricEntryPoint;
    private final SortingOrder childrenSorting;
    /**
     * Taken as given. CategoryTempData gives this field no default, so data that never set it
     * leaves it null, not absent.
     */
    private final Optional<Category> parent;
    /**
     * Not part of the temp data and starts empty. children() returns this list itself, so callers
     * that change it change the category.
     */
    private final List<Category> children = new ArrayList<>();
    /** The category's photo; the synced documents name none for categories, so it stays absent until set. */
    private Optional<Photo> photo = Optional.absent();

    public Category(final CategoryTempData data) {
        id = data.id;
        parentId = data.parentId;
        name = data.name;
        hasFurnitures = data.hasFurnitures;
        hasCaptures = data.hasCaptures;
        isMainCategory = data.isMainCategory;
        catalog = data.catalog;
        position = data.position;
        shortName = data.shortName;
        subtitle = data.subtitle;
        photoStyle = data.photoStyle;
        isParametricEntryPoint = data.isParametricEntryPoint;
        childrenSorting = data.childrenSorting;
        parent = data.parent;
    }

    public final Optional<Photo> photo() {
        return photo;
    }

    public final void setPhoto(final Optional<Photo> photo) {
        this.photo = photo;
    }

    public final long id() {
        return id;
    }

    public final long parentId() {
        return parentId;
    }

    public final String name() {
        return name;
    }

    public final Catalog catalog() {
        return catalog;
    }

    public final long position() {
        return position;
    }

    public final String shortName() {
        return shortName;
    }

    public final String subtitle() {
        return subtitle;
    }

    public final boolean isMainCategory() {
        return isMainCategory;
    }

    public final PhotoStyle photoStyle() {
        return photoStyle;
    }

    public final boolean isParametricEntryPoint() {
        return isParametricEntryPoint;
    }

    public final SortingOrder childrenSorting() {
        return childrenSorting;
    }

    public final Optional<Category> parent() {
        return parent;
    }

    /** Whether the category lists furnitures or captures itself, rather than sub-categories. */
    public final boolean hasChildItems() {
        return hasFurnitures || hasCaptures;
    }

    public final List<Category> children() {
        return children;
    }

    /**
     * Appends in the collection's iteration order with no duplicate check, so adding the same
     * category twice lists it twice.
     */
    public final void addCategoryChildren(final Collection<Category> categories) {
        children.addAll(categories);
    }

    /**
     * A mutable holder that the constructor copies from. Fields left unset keep the Java defaults
     * 0, false or null.
     */
    public static class CategoryTempData {
        public long id;
        public long parentId;
        public String name;
        public boolean hasFurnitures;
        public boolean hasCaptures;
        public boolean isMainCategory;
        public Catalog catalog;
        public long position;
        public String shortName;
        public String subtitle;
        public PhotoStyle photoStyle;
        public boolean isParametricEntryPoint;
        public SortingOrder childrenSorting;
        public Optional<Category> parent;
    }
}
