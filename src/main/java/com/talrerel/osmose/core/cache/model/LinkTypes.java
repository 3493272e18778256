package com.talrerel.osmose.core.cache.model;

/** What an option item links options to. */
public final class LinkTypes {

    private LinkTypes() {
    }

    public enum LinkType {
        FURNITURE("furniture"),
        ACCESSORY("accessory");

        private final String dbValue;

        LinkType(String dbValue) {
            this.dbValue = dbValue;
        }

        /** The value of the option_items link_type column. */
        public String dbValue() {
            return dbValue;
        }
    }
}
