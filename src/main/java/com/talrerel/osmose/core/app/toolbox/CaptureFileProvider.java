/*
 * Contract for a source of captured files: getFile returns one when present, and capture takes a
 * screenshot type, an action type and an event object.
 */
package com.talrerel.osmose.core.app.toolbox;

import com.google.common.base.Optional;
import com.talrerel.osmose.core.configurator2.ScreenshotGenerator;
import com.talrerel.osmose.core.app.listeners.ActionSource;

import java.io.File;

public interface CaptureFileProvider {

    Optional<File> getFile();

    void capture(ScreenshotGenerator.ScreenshotType screenshotType,
                 ActionSource.ActionType actionType, Object eventObject);
}
