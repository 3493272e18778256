package com.talrerel.osmose.core.app.listeners;

import com.talrerel.osmose.core.app.toolbox.ScreenshotController;

import java.io.File;

/**
 * Receives the file of each screenshot taken on request, with the request.
 */
public interface ScreenshotListener {

    void onScreenshotTaken(File file, ScreenshotController.ScreenshotRequest request);
}
