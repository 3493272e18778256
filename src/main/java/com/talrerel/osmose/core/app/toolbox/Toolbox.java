/*
 * Declares the operations for showing and refreshing the overlay, choosing what the toolbox
 * displays, storing the selected point of information and releasing busy states, along with the
 * set of toolbox modes. ToolboxController implements it.
 */
package com.talrerel.osmose.core.app.toolbox;

import com.talrerel.osmose.core.configurator.ScreenshotStateTracker;
import com.google.common.base.Optional;
import com.talrerel.osmose.core.model.objects.server.PointOfInformation;

/**
 * Controls what the toolbox and the overlay display.
 */
public interface Toolbox {

    void showOverlay();

    void setPointOfInformation(final Optional<PointOfInformation> pointOfInformation);

    void releaseState(final ScreenshotStateTracker.BusyReason busyReason);

    void setMode(final ToolboxMode mode);

    void refreshOverlay();

    void setRenderingEnabled(boolean renderingEnabled);

    void setOverlayForced(boolean force);

    void reset360View();

    boolean closeIfOpen();

    ToolboxMode getMode();

    Optional<PointOfInformation> getPointOfInformation();

    boolean isTransparent();

    /**
     * The different display modes of the toolbox.
     */
    enum ToolboxMode {
        /**
         * NO_TOOLBOX means nothing is open; a mode whose flag is true returns to NO_TOOLBOX on a
         * furniture change, as ToolboxController.onFurnitureChanged shows.
         */
        NO_TOOLBOX(false),
        CATALOG(false),
        CATALOG_REPLACE(false),
        CONFIGURATION(true),
        POII(true),
        PROJECT_EDITION(false),
        RECAP_CART(true),
        RECAP_DIRECT_SEND(true),
        RECAP_ONLY(true),
        SETTINGS(true),
        SCREENSHOTATOR_TOOLS(false),
        THEMES(true);

        /**
         * Whether a furniture change closes this mode.
         */
        public final boolean closeOnFurnitureChange;

        ToolboxMode(final boolean closeOnFurnitureChange) {
            this.closeOnFurnitureChange = closeOnFurnitureChange;
        }
    }
}
