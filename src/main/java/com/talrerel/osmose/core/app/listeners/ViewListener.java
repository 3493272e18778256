package com.talrerel.osmose.core.app.listeners;

import com.talrerel.osmose.core.model.objects.runtime.Configuration;
import com.talrerel.osmose.core.model.objects.server.PointOfInformation;
import com.talrerel.osmose.visualization.gdxengine.layout.OverlayTracker;

/**
 * Told when the configurator's panels (catalog, configuration, recap, point of information,
 * project edition, settings, screenshotator, themes, white page camera) open and close.
 */
public interface ViewListener {

    /**
     * A blocking listener keeps the toolbox from closing its panel.
     */
    boolean isBlocking();

    void onCatalogEnter();

    void onCatalogExit();

    void onCatalogReplaceEnter(Configuration configuration);

    void onCatalogReplaceExit();

    void onConfigurationEnter(Configuration configuration, OverlayTracker.Tooltip tooltip);

    void onConfigurationExit();

    void onRecapEnter(RecapMode mode);

    void onRecapExit();

    void onPoiEnter(PointOfInformation pointOfInformation);

    void onPoiExit();

    void onProjectEditionEnter();

    void onProjectEditionExit();

    void onSettingsEnter();

    void onSettingsExit();

    void onScreenshotatorEnter();

    void onScreenshotatorExit();

    void onThemesEnter();

    void onThemesExit();

    void onWhitePageCameraOpened();

    void onWhitePageCameraClosed();

    void onCaptureAllowedChanged(boolean allowed);

    /**
     * How the recap is shown.
     */
    enum RecapMode {
        NONE,
        CART,
        DIRECT_SEND
    }
}
