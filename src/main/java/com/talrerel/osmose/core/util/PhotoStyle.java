package com.talrerel.osmose.core.util;

import com.google.common.base.Optional;

/**
 * Represents the different photo cropping style we can have.
 */
public enum PhotoStyle {

    PARENT_POLICY("parent_policy"),
    FIT_CENTER("fit_center"),
    CENTER_CROP("center_crop");

    private final String serverValue;

    PhotoStyle(final String serverValue) {
        // Stored lower-cased: fromValue matches exactly, and safeFromValue lower-cases its input,
        // so it matches case-insensitively.
        this.serverValue = serverValue.toLowerCase();
    }

    /**
     * @param value The {@link PhotoStyle} value to resolve.
     * @return The matching {@link PhotoStyle}, or {@link #CENTER_CROP} if none matches.
     */
    public static PhotoStyle safeFromValue(final String value) {
        // A null or unknown value matches no style and falls back to CENTER_CROP.
        final String safeValue = value == null ? "" : value;
        try {
            return PhotoStyle.fromValue(safeValue.toLowerCase());
        } catch (final IllegalArgumentException e) {
            return PhotoStyle.CENTER_CROP;
        }
    }

    /**
     * @param value The {@link PhotoStyle} value to resolve.
     * @return The {@link PhotoStyle} corresponding to the value.
     */
    public static PhotoStyle fromValue(final String value) {
        for (final PhotoStyle photoStyle : PhotoStyle.values()) {
            if (photoStyle.serverValue.equals(value)) {
                return photoStyle;
            }
        }
        throw new IllegalArgumentException("Unrecognized photo style : " + value);
    }

    /**
     * @return The value that is returned by the server.
     */
    public final String serverValue() {
        return this.serverValue;
    }

    /**
     * Takes a parent photo style with a optional child photo style and returns the photo style.
     * The photo style is the parent photo style except when the PHOTO_STYLE value of the child is
     * not the PARENT_POLICY. In this case the style is the PHOTO_STYLE of the child object.
     *
     * @param parentPhotoStyle The style of the parent object.
     * @param childPhotoStyle  The style of the child object.
     * @return The photo style.
     */
    public static PhotoStyle from(final PhotoStyle parentPhotoStyle,
                                  final Optional<PhotoStyle> childPhotoStyle) {
        // A missing child style or PARENT_POLICY defers to the parent, which is returned as is
        // even when it is PARENT_POLICY itself.
        if (!childPhotoStyle.isPresent() || childPhotoStyle.get().equals(PhotoStyle.PARENT_POLICY)) {
            return parentPhotoStyle;
        }
        return childPhotoStyle.get();
    }
}
