/*
 * Maps the server's names for a document's file kind to constants and back. fromValue matches the
 * text exactly and safeFromValue lowercases it first; both throw IllegalArgumentException when no
 * constant matches.
 */
package com.talrerel.osmose.core.model.enums.documents;

/** Kind of file a document holds. */
public enum FileType {

    ANCHOR("anchor"), MODEL("model"), PARAM("param"), TEXTURE("texture"), PHOTO("photo"), TTF("ttf"),
    MARKERSET_DAT("markerset_dat"), MARKSET_XML("markerset_xml"), CATALOG_BACKGROUND("catalog_background");

    private final String serverValue;

    FileType(String serverValue) {
        this.serverValue = serverValue;
    }

    /**
     * Null becomes empty and input is lowercased; anything unrecognized still throws.
     */
    public static FileType safeFromValue(String value) {
        return fromValue(value == null ? "" : value.toLowerCase());
    }

    public static FileType fromValue(String value) {
        for (FileType type : FileType.values()) {
            // Case-sensitive: "Model" fails here, but safeFromValue turns it into "model", which
            // matches.
            if (type.serverValue.equals(value)) {
                return type;
            }
        }
        throw new IllegalArgumentException("Unrecognized type : " + value);
    }

    public final String serverValue() {
        return serverValue;
    }
}
