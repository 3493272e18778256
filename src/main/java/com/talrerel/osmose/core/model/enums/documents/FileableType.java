/*
 * Maps the server's names for the kind of object a document belongs to onto constants and back.
 * Lookups scan the constants and compare server values, so fromValue needs the exact lowercase
 * text, while safeFromValue lowercases first and turns null into empty text, which still matches
 * nothing.
 */
package com.talrerel.osmose.core.model.enums.documents;

/** Kind of object a document belongs to. */
public enum FileableType {

    FILEABLE_TYPE_ACCESSORY("accessory"), FILEABLE_TYPE_ASSEMBLY_THEME("assembly_theme"),
    FILEABLE_TYPE_CATALOG("catalog"), FILEABLE_TYPE_COLLECTION("collection"), FILEABLE_TYPE_FURNITURE("furniture"),
    FILEABLE_TYPE_HOMEPAGE("homepage"), FILEABLE_TYPE_MARKERSET("markerset"), FILEABLE_TYPE_SHADE("shade"),
    FILEABLE_TYPE_SERVER_CAPTURE("server_capture"), FILEABLE_TYPE_STRUCTURE("structure"), FILEABLE_TYPE_THEME("theme"),
    FILEABLE_TYPE_TREND("trend");

    private final String serverValue;

    FileableType(String serverValue) {
        this.serverValue = serverValue;
    }

    /**
     * Null becomes empty and input is lowercased; anything unrecognized still throws.
     */
    public static FileableType safeFromValue(String value) {
        return fromValue(value == null ? "" : value.toLowerCase());
    }

    public static FileableType fromValue(String value) {
        for (FileableType type : FileableType.values()) {
            if (type.serverValue.equals(value)) {
                return type;
            }
        }
        // Reached for null, empty or unknown text, and the message carries the rejected value,
        // e.g. "Unrecognized type : null".
        throw new IllegalArgumentException("Unrecognized type : " + value);
    }

    public final String serverValue() {
        return serverValue;
    }
}
