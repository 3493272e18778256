/*
 * Describes a home page shortcut whose target is a category, the QR codes or the white page. Its
 * fields are first filled on a mutable HomepageShortcutTempData and then copied once into final
 * fields. The photo is the only field that changes after construction: it starts absent and is
 * attached later through setPhoto.
 */
package com.talrerel.osmose.core.model.objects.server;

import com.google.common.base.Optional;
import com.talrerel.osmose.core.util.PhotoStyle;

import java.io.Serializable;

/**
 * A shortcut of a home page: to a category, the QR codes or the white page.
 */
public class HomePageShortcut implements Serializable {

    private final long id;
    private final String title;
    private final String subtitle;
    private final PhotoStyle photoStyle;
    /**
     * Boxed, so it stays null whenever the temp data never set it; callers must check before
     * unboxing.
     */
    private final Long homepageId;
    private final Long categoryId;
    private final ShortcutType shortcutType;
    /**
     * Absent until setPhoto is called; the constructor never sets it.
     */
    private Optional<Photo> photo = Optional.absent();

    /**
     * Copies each field reference, so changing the temp data after this call does not change the
     * shortcut.
     */
    public HomePageShortcut(final HomepageShortcutTempData data) {
        id = data.id;
        title = data.title;
        subtitle = data.subtitle;
        photoStyle = data.photoStyle;
        homepageId = data.homepageId;
        categoryId = data.categoryId;
        shortcutType = data.shortcutType;
    }

    public long id() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public PhotoStyle getPhotoStyle() {
        return photoStyle;
    }

    public Long homepageId() {
        return homepageId;
    }

    public Long categoryId() {
        return categoryId;
    }

    public ShortcutType shortcutType() {
        return shortcutType;
    }

    public Optional<Photo> photo() {
        return photo;
    }

    public void setPhoto(final Optional<Photo> photo) {
        this.photo = photo;
    }

    public enum ShortcutType {CATEGORY, QR_CODES, WHITEPAGE}

    /**
     * Public mutable fields default to null, or to 0 for id, until the reader fills them.
     */
    public static class HomepageShortcutTempData {
        public long id;
        public String title;
        public String subtitle;
        public PhotoStyle photoStyle;
        public Long homepageId;
        public Long categoryId;
        public ShortcutType shortcutType;
    }
}
