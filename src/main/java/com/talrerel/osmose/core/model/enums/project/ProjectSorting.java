package com.talrerel.osmose.core.model.enums.project;

/** Order of the saved projects list; stored in the settings by ordinal. */
public enum ProjectSorting {
    DATE, DATE_INVERSED, NAME, NAME_INVERSED, PRICE, PRICE_INVERSED
}
