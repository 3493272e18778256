package com.talrerel.osmose.core.model.enums.application;

/** Shared directories outside the app's root. */
public enum ExternalDirectoryType {
    DOWNLOADS, SCREENSHOTS
}
