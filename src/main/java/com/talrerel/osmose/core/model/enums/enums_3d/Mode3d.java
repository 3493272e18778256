/*
 * Enumerates 3D modes, each pairing a server string with four flags: whether the mode uses the
 * camera, shows a capture, shows whitepage drafts, or shows room configuration.
 */
package com.talrerel.osmose.core.model.enums.enums_3d;

public enum Mode3d {
    /**
     * AR alone sets the camera flag; FREEZE, FREEZE_PRECOMPUTED, FREEZE_WHITE_PAGE and VERTICALITY
     * set displayCapture; the two WHITEPAGE modes set displayWhitepageDraft; VIEWER alone sets
     * displayRoomConfiguration; the other four modes set no flag.
     */
    SERVER_DEFAULT("server_default", false, false, false, false),
    USE_COMPANY_VALUE("use_company_value", false, false, false, false),
    AR("ar", true, false, false, false),
    EXPOSURE_FIX("exposure_fix", false, false, false, false),
    FREEZE("freeze", false, true, false, false),
    FREEZE_PRECOMPUTED("freeze_precomputed", false, true, false, false),
    FREEZE_WHITE_PAGE("freeze_whitepage", false, true, false, false),
    MASK_EDITOR("mask_editor", false, false, false, false),
    VERTICALITY("verticality", false, true, false, false),
    VIEWER("viewer", false, false, false, true),
    WHITEPAGE_CAMERA("whitepage_camera", false, false, true, false),
    WHITEPAGE_EDITOR("whitepage_editor", false, false, true, false),;

    private final String serverValue;
    private final boolean usesCamera, displayCapture, displayWhitepageDraft,
            displayRoomConfiguration;

    Mode3d(String value,
           boolean useCamera,
           boolean displayCapture,
           boolean displayWhitepageDraft,
           boolean displayRoomConfiguration) {
        // Stores the value lowercased so that it matches the lowercased input compared in
        // safeFromValue.
        this.serverValue = value.toLowerCase();
        this.usesCamera = useCamera;
        this.displayCapture = displayCapture;
        this.displayWhitepageDraft = displayWhitepageDraft;
        this.displayRoomConfiguration = displayRoomConfiguration;
    }

    public final String serverValue() {
        return serverValue;
    }

    public final boolean useCamera() {
        return usesCamera;
    }

    public final boolean displayCapture() {
        return displayCapture;
    }

    public final boolean displayWhitepageDrafts() {
        return displayWhitepageDraft;
    }

    public final boolean displayRoomConfiguration() {
        return displayRoomConfiguration;
    }

    /**
     * Unlike SortingOrder.safeFromValue, this has no fallback: after null becomes empty and the
     * input is lowercased, an unmatched value, empty included, still throws
     * IllegalArgumentException from fromValue.
     */
    public static Mode3d safeFromValue(String value) {
        value = value == null ? "" : value;
        value = value.toLowerCase();
        return fromValue(value);
    }

    /**
     * Exact, case-sensitive comparison: "AR" fails here but matches through safeFromValue.
     */
    public static Mode3d fromValue(String value) {
        for (Mode3d mode : values())
            if (mode.serverValue.equals(value))
                return mode;
        throw new IllegalArgumentException("Unrecognized 3D mode : " + value);
    }
}
