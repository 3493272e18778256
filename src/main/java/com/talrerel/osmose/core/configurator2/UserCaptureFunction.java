/*
 * Turns a scene observer's camera state and screenshot into a UserCapture through a shared
 * stateless instance. The lambda handed to UserCapture.from receives a name and builds an
 * Element2. Camera position, direction and up vectors go into position, rotation and scale, and
 * depth is copied. Both size bounds are absent, and label holds the absolute path of the
 * screenshot saved under that name in the user-capture cache directory.
 */
package com.talrerel.osmose.core.configurator2;

import com.google.common.base.Optional;
import com.talrerel.osmose.core.analytics.ApplicationController;
import com.talrerel.osmose.core.files.FileCache;
import com.talrerel.osmose.core.model.enums.application.DirectoryType;
import com.talrerel.osmose.core.model.objects.runtime.environments.captures.UserCapture;
import com.talrerel.osmose.core.e.geometry.Element2;
import com.talrerel.osmose.visualization.gdxengine.interfaces.SceneObserver;

import io.reactivex.functions.Function;

public final class UserCaptureFunction implements Function<SceneObserver, UserCapture> {
    private static final UserCaptureFunction instance =
            new UserCaptureFunction();

    private UserCaptureFunction() {
    }

    public static Function<SceneObserver, UserCapture> getInstance() {
        return instance;
    }

    @Override
    public final UserCapture apply(final SceneObserver sceneObserver) {
        return UserCapture.from(
                name -> {
                    Element2 element2 = new Element2();
                    element2.position = GdxConverter.toDoubleVector(sceneObserver.position);
                    element2.rotation = GdxConverter.toDoubleVector(sceneObserver.direction);
                    element2.scale = GdxConverter.toDoubleVector(sceneObserver.up);
                    element2.depth = sceneObserver.depth;
                    element2.minSize = Optional.absent();
                    element2.maxSize = Optional.absent();
                    element2.label =
                            ApplicationController.getSettings()
                                    .saveImage(
                                            sceneObserver.screenshot,
                                            FileCache.cacheDirectory(DirectoryType.USER_CAPTURE),
                                            name,
                                            true
                                    )
                                    .getAbsolutePath();
                    // Disposal follows the save because the save is handed the screenshot; the
                    // observer's pixmap must not be used afterwards.
                    sceneObserver.screenshot.dispose();
                    return element2;
                }
        );
    }
}
