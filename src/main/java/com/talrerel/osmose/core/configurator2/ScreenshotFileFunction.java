/*
 * Saves the pixmap of a generated screenshot request to disk and pairs the resulting file with the
 * request's controller request. Project screenshots go to the project-screenshot cache directory
 * under a timestamped name. Every other type is named from its type and configuration and saved
 * through the settings' saveScreenshot. The pixmap is disposed on every path, including when
 * saving throws, so callers must not use it after apply.
 */
package com.talrerel.osmose.core.configurator2;

import com.talrerel.osmose.core.analytics.ApplicationController;
import com.talrerel.osmose.core.app.toolbox.ScreenshotController;
import com.talrerel.osmose.core.configurator2.ScreenshotGenerator.ScreenshotRequest;
import com.talrerel.osmose.core.configurator2.ScreenshotGenerator.ScreenshotType;
import com.talrerel.osmose.core.files.FileCache;
import com.talrerel.osmose.core.model.enums.application.DirectoryType;
import com.talrerel.osmose.core.model.objects.server.Theme;
import com.talrerel.osmose.core.util.Comparisons;
import com.talrerel.osmose.core.util.Pair;

import io.reactivex.functions.Function;

import java.io.File;

public final class ScreenshotFileFunction
        implements Function<ScreenshotRequest, Pair<File, ScreenshotController.ScreenshotRequest>> {
    /**
     * Holds no state, so one shared instance serves every caller.
     */
    private static final ScreenshotFileFunction instance = new ScreenshotFileFunction();

    private ScreenshotFileFunction() {
    }

    public static Function<ScreenshotRequest, Pair<File, ScreenshotController.ScreenshotRequest>> getInstance() {
        return instance;
    }

    @Override
    public final Pair<File, ScreenshotController.ScreenshotRequest> apply(final ScreenshotRequest result) {
        final File screenshotFile;
        final String screenshotName;

        try {
            if (result.controllerRequest.type.equals(ScreenshotType.PROJECT)) {
                screenshotFile = ApplicationController.getSettings()
                        .saveImage(
                                result.pixmap,
                                FileCache.cacheDirectory(DirectoryType.PROJECT_SCREENSHOT),
                                Comparisons.timestampedName(),
                                true
                        );
            } else {
                // Plain screenshots, and automatic requests that carry no configuration, fall back
                // to a timestamped name.
                if (result.controllerRequest.type.equals(ScreenshotType.SCREENSHOT) || result.configuration == null) {
                    screenshotName = Comparisons.timestampedName();
                } else {
                    switch (result.controllerRequest.type) {
                        case AUTOMATIC_CONFIGURATION_POSSIBILITIES:
                            // The configuration's hash code keeps different possibilities of one
                            // furniture apart: reference R1, furniture id 42 and hash 7 give
                            // R1_42_7.jpg.
                            screenshotName = result.configuration.reference()
                                    + "_"
                                    + result.configuration.furniture().id()
                                    + "_"
                                    + result.configuration.hashCode()
                                    + ".jpg";
                            break;
                        case AUTOMATIC_FURNITURE:
                            // The name depends only on reference and furniture id, so a later
                            // capture of the same pair gets the same name.
                            screenshotName = result.configuration.reference()
                                    + "_"
                                    + result.configuration.furniture().id()
                                    + ".jpg";
                            break;
                        case AUTOMATIC_THEME:
                            // An absent theme becomes null here and maps to the fixed name
                            // no_theme_0.jpg; otherwise, for example, a theme named Oak with id 5
                            // gives Oak_5.jpg.
                            final Theme theme = result.configuration.themeInstance().theme().orNull();
                            screenshotName = (theme == null) ?
                                    "no_theme_0.jpg" :
                                    (theme.name() + "_" + theme.id() + ".jpg");
                            break;
                        default:
                            throw new IllegalArgumentException(
                                    "Unsuported screenshot type " + result.controllerRequest.type
                            );
                    }
                }

                screenshotFile = ApplicationController.getSettings().saveScreenshot(result.pixmap, screenshotName);
            }
        } finally {
            // Disposal runs in finally, so a failed save still frees the pixmap, and the exception
            // then propagates.
            result.pixmap.dispose();
        }
        return new Pair<>(screenshotFile, result.controllerRequest);
    }
}
