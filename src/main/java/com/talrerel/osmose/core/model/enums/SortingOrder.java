/*
 * Maps sort orders to their server strings; fromValue matches exactly, and safeFromValue adds a
 * fallback.
 */
package com.talrerel.osmose.core.model.enums;

public enum SortingOrder {

    DEFAULT("default"), POSITION("position"), NAME_ASC("name_asc"), NAME_DSC("name_desc"),
    PRICE_ASC("price_asc"), PRICE_DSC("price_desc");

    private final String serverValue;

    SortingOrder(String serverValue) {
        this.serverValue = serverValue;
    }


    /**
     * Turns null into empty and lowercases the input before lookup, so "PRICE_ASC" gives
     * PRICE_ASC. Any unmatched value, empty included, gives NAME_DSC, so "size" gives NAME_DSC.
     */
    public static SortingOrder safeFromValue(String value) {
        value = value == null ? "" : value;
        value = value.toLowerCase();
        try {
            return fromValue(value);
        } catch (IllegalArgumentException unrecognized) {
            return NAME_DSC;
        }
    }

    /**
     * Case-sensitive scan of all constants; null or unmatched input throws
     * IllegalArgumentException.
     */
    public static SortingOrder fromValue(String value) {
        for (SortingOrder order : SortingOrder.values()) {
            if (order.serverValue.equals(value)) {
                return order;
            }
        }
        throw new IllegalArgumentException("Unrecognized sorting order : " + value);
    }

    public final String serverValue() {
        return serverValue;
    }
}
