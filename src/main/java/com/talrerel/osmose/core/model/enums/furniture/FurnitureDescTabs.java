/*
 * Lists furniture description tabs, with a nested enum that maps server strings to its own set of
 * tabs; no code here converts between the two enums.
 */
package com.talrerel.osmose.core.model.enums.furniture;

public enum FurnitureDescTabs {
    DIVIDER, DETAILS, DETAILS_MORE, FULL_DESC, COMMENTS, ALBUM;

    public enum ServerTabs {
        ALBUM("album"),
        DETAILS("details"),
        MORE_DETAILS("more_details"),
        PRESENTATION("presentation"),
        REVIEWS("reviews");

        private final String serverValue;

        ServerTabs(String value) {
            this.serverValue = value.toLowerCase();
        }

        /**
         * Null becomes empty and the input is lowercased, so "Details" maps to DETAILS; empty or
         * unmatched input throws IllegalArgumentException.
         */
        public static ServerTabs fromValue(String value) {
            value = value == null ? "" : value;
            value = value.toLowerCase();
            for (ServerTabs tab : ServerTabs.values())
                if (tab.serverValue.equals(value))
                    return tab;
            throw new IllegalArgumentException("Unrecognized furniture description tab : " + value);
        }

        public final String serverValue() {
            return serverValue;
        }
    }
}
