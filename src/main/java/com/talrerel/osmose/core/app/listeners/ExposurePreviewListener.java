package com.talrerel.osmose.core.app.listeners;

import java.io.File;

/**
 * Receives the preview file of an exposure correction.
 */
public interface ExposurePreviewListener {

    void onPreviewFile(File file);
}
