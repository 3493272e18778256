package com.talrerel.osmose.core.content.download;

/** Which files a catalog download fetches. */
public enum DownloadMode {
    REQUIRED,
    REQUIRED_WITH_PHOTOS,
    ALL
}
