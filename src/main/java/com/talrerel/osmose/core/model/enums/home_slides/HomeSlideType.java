package com.talrerel.osmose.core.model.enums.home_slides;

/** Kind of slide shown on the home screen. */
public enum HomeSlideType {
    HOMEPAGE, TREND
}
