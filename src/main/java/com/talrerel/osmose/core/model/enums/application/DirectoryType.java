package com.talrerel.osmose.core.model.enums.application;

/** The app's own directories under the FileApp root. */
public enum DirectoryType {
    CACHE, USER_CAPTURE, USER_CAPTURE_MASK, PROJECT_SCREENSHOT
}
