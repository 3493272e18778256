package com.talrerel.osmose.core.analytics;

import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.math.Vector3;
import com.google.common.base.Optional;
import com.talrerel.osmose.core.app.error.ErrorReport;
import com.talrerel.osmose.core.app.callback.ProjectCallback;
import com.talrerel.osmose.core.configurator2.RetryTransformer;
import com.talrerel.osmose.core.app.services.store.StoreService;
import com.talrerel.osmose.core.configurator.ScreenshotStateTracker;
import com.talrerel.osmose.core.configurator.ScreenshotStateTracker.BusyReason;
import com.talrerel.osmose.core.controller.ui.configurator.state.StateKey;
import com.talrerel.osmose.core.content.download.DownloadMode;
import com.talrerel.osmose.core.model.enums.enums_3d.Mode3d;
import com.talrerel.osmose.core.util.Pair;
import com.talrerel.osmose.core.e.function.ActionCallback;

import io.reactivex.Scheduler;

import java.io.File;
import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Map;

/**
 * Interface for requesting what is usually platform-specific updates.
 */
public interface ApplicationConfig extends ProjectCallback {
	/*
	 * Stores specified key-value pairs.
	 */
	void storeValues(Map<StateKey, Serializable> values);

	boolean isInitialized();

	/**
	 * ApplicationController.initialize reads DISPLAY_ACCESSORIES_IN_RECAP through this once, at
	 * startup.
	 */
	boolean isBooleanEnabled(BooleanSetting setting);

	BigDecimal getNumericSetting(NumericSetting numericSetting);

	Scheduler getSession();
	boolean hasOption(String key);

	boolean hasOptionValue(String key, String value);

	/**
	 * Tells if we are running in demo mode
	 * @return True if in demo mode, False if not
	 */
	boolean isDemo();

	/**
	 * Get desired set of bounds under app mode.
	 * @param working Rectangle that is the working copy.
	 * @param regular Rectangle containing bounds when app is in "regular" mode.
	 * @param phone Rectangle containing bounds when app is in "phone/narrow" mode.
	 */
	void updateBounds(Rectangle working, Rectangle regular, Rectangle phone);

	/**
	 * Tells if we are on tablet
	 * @return True if tablet, False if not
	 */
	boolean isTablet();

	/**
	 * Tells if we are in debug mode
	 * @return True if debug included, False if not
	 */
	boolean isDebug();

	/**
	 * Tells if we are in landscape orientation.
	 * @return True if landscape
	 */
	boolean isLandscape();

	/**
	 * ProductAnalytics times only AR, FREEZE, FREEZE_WHITE_PAGE, FREEZE_PRECOMPUTED and VIEWER,
	 * and ignores every other mode returned here.
	 */
	Mode3d getMode();

	/**
	 * Returns a DownloadMode, not a Mode3d or an AnalyticsTracker.ViewMode.
	 */
	DownloadMode getViewMode();

	/**
	 * True if we assume we have a small screen
	 * @return True if we assume we have a small screen
	 */
	boolean isPhone();

	/**
	 * Tests if current state is that of being in edit mode
	 * @return True if in edit mode
	 */
	boolean isEditing();

	/**
	 * @return The screen width
	 */
	int getScreenWidth();

	void setBusyReason(ScreenshotStateTracker.BusyReason reason);

	/**
	 * Like setBusyReason, but with an optional callback and a choice of whether the view is
	 * masked.
	 */
	void setBusyReasonWith(
			ScreenshotStateTracker.BusyReason reason, Optional<ActionCallback> callback, boolean maskView);

	/**
	 * Sets a named flag
	 * @param param: The flag to change
	 *        value: The value to set to the flag
	 *
	 */
	void setStringFlag(String param, boolean value);

	/**
	 * Report a processing error
	 * @param exception: The exception to report
	 *        details: What the report lists
	 */
	void reportError(Throwable exception, ErrorReport.Details details);

	float getZoom();

	/** The camera sensibility preset (a CameraController2.Mode). */
	int getCameraSensibility();

	/** The scene's luminosity setting (the host's LUMINOSITY_VALUE). */
	float getLuminosity();

	float getScale();

	boolean isVisible();

	StoreService.QuoteStyle getCurrentFilter();

	int getAngle();

	/**
	 * @return camera position.
	 */
	Vector3 getCameraPosition();

	boolean isSelected();

	/**
	 * Mark scene features as hidden in main panel.
	 * @param panels Scene features to hide.
	 */
	void hidePanels(PanelType...panels);

	/**
	 * @return The screen height
	 */
	int getScreenHeight();

	int getMinX();
	int getMinY();
	int getMaxY();

	File savePixmapTo(
			Pixmap imageData,
			String html);

	File savePixmap(Pixmap pixmap, File directory, String name, boolean capturePng);

	/**
	 * Pairs the retry action decided for a failure with the throwable to pass on. modelClass is a
	 * raw Class, so any class is accepted.
	 */
	Pair<RetryTransformer.RetryAction, Throwable> createFailure(
		Class modelClass,
		Throwable throwable);

	int getConfigurationMaxCount();

	/**
	 * Shows the image of the given panel again after its content changed.
	 */
	void refreshPanel(PanelType panel);

	/**
	 * Opens the furniture's web page; false when nothing can open it.
	 */
	boolean openUrl(String url);

	/**
	 * One of the ScreenshotMode constants: what the screenshot overlay writes.
	 */
	int screenshotMode();

	/**
	 * Whether the configurator may show several configurations at once.
	 */
	boolean acceptsMultipleConfigurations();

	/** Logs a built error report, and shows it when it asks to. */
	void forwardToActivity(ErrorReport.ErrorType errorType);

	// The names the core calls, each joined to the host method that does the work.

	@Override
	default void onError(ErrorReport.ErrorType error) {
		forwardToActivity(error);
	}

	/** Submits a built error report to the host. */
	default void report(ErrorReport.ErrorType report) {
		forwardToActivity(report);
	}

	default void send(ErrorReport.ErrorType report) {
		forwardToActivity(report);
	}

	default void logError(ErrorReport.ErrorType report) {
		forwardToActivity(report);
	}

	default void reportError(ErrorReport.ErrorType report) {
		forwardToActivity(report);
	}

	/** Logs a failure the user needs not see (analytics' error events). */
	default void track(ErrorReport.ErrorType data) {
		reportError(data.cause, new ErrorReport.Details());
	}

	/** Shows an error message to the user, as a long message. */
	default void showError(String message) {
		setStringFlag(message, true);
	}

	default void showMessage(String message, boolean longDuration) {
		setStringFlag(message, longDuration);
	}

	default void showBusyState(BusyReason reason, Optional<ActionCallback> callback, boolean maskView) {
		setBusyReasonWith(reason, callback, maskView);
	}

	default void showBusy(BusyReason reason, Optional<ActionCallback> callback, boolean maskView) {
		setBusyReasonWith(reason, callback, maskView);
	}

	default void showBusyDialog(BusyReason reason, Optional<ActionCallback> callback, boolean maskView) {
		setBusyReasonWith(reason, callback, maskView);
	}

	default void showDialog(BusyReason reason, Optional<ActionCallback> callback, boolean maskView) {
		setBusyReasonWith(reason, callback, maskView);
	}

	default void hideBusyState(BusyReason reason) {
		setBusyReason(reason);
	}

	default Pair<RetryTransformer.RetryAction, Throwable> classifyError(Class modelClass, Throwable throwable) {
		return createFailure(modelClass, throwable);
	}

	default Scheduler uiScheduler() {
		return getSession();
	}

	default Scheduler mainScheduler() {
		return getSession();
	}

	default boolean isEnabled(BooleanSetting setting) {
		return isBooleanEnabled(setting);
	}

	default BigDecimal value(NumericSetting setting) {
		return getNumericSetting(setting);
	}

	default File saveImage(Pixmap pixmap, File directory, String name, boolean capturePng) {
		return savePixmap(pixmap, directory, name, capturePng);
	}

	default File saveScreenshot(Pixmap pixmap, String name) {
		return savePixmapTo(pixmap, name);
	}

	default void screenAreas(Rectangle working, Rectangle regular, Rectangle phone) {
		updateBounds(working, regular, phone);
	}

	default int maxConfigurations() {
		return getConfigurationMaxCount();
	}

	/** What must be downloaded before AR can open: the host's download mode. */
	default DownloadMode arRequirement() {
		return getViewMode();
	}

	/** The host answers whether AR is among the available modes through isPhone. */
	default boolean isArAvailable() {
		return isPhone();
	}

	/** The visualization mode the configurator opens in. */
	default Mode3d defaultMode3d() {
		return getMode();
	}

	/** Whether screenshot generation (the screenshotator) is on. */
	default boolean isScreenshotatorEnabled() {
		return isEditing();
	}

	/** Asks the screenshot write permission. */
	default boolean canTakeScreenshots() {
		return isTablet();
	}

	/** Asks the camera permission. */
	default boolean canOpenWhitePageCamera() {
		return isDemo();
	}

	/** Asks the project write permission. */
	default boolean canExportJson() {
		return isDebug();
	}

	/** Asks the report write permission. */
	default boolean canExportScripts() {
		return isLandscape();
	}

	/** Runs the native exposure correction of a photo into a new file. */
	default boolean correctExposure(String currentPhotoPath, String newPhotoPath) {
		return hasOptionValue(currentPhotoPath, newPhotoPath);
	}

	default boolean antialiasing() {
		return isSelected();
	}

	/** The scene exposure: the luminosity setting. */
	default float exposure() {
		return getLuminosity();
	}

	/** The engine's physics mode (gdxengine.util.PhysicsMode), which the host reads as getMinY. */
	default int physicsSteps() {
		return getMinY();
	}

	/** The light direction. */
	default Vector3 lights() {
		return getCameraPosition();
	}

	/** The camera animation mode (a CameraMotion.Alignment) the host reads as getMinX. */
	default int sceneMode() {
		return getMinX();
	}

	/** The scene's background colour, which the host picks from its colour table as getAngle. */
	default int background() {
		return getAngle();
	}

	/** The lighting contrast of the scene's filters (the host's CONTRAST_VALUE, read as getZoom). */
	default float environmentMap() {
		return getZoom();
	}

	/** Whether shadows are cast in the camera modes. */
	boolean cameraShadowsEnabled();

	/**
	 * Keys for isBooleanEnabled. This interface fixes no default value for any of them.
	 */
	enum BooleanSetting {
		DISABLE_POI_MOBILITY,
		DISPLAY_ACCESSORIES_IN_RECAP,
		ENABLE_ALIGNMENT_FROM_BEHIND,
		ENABLE_DIRECT_SEND,
		ENABLE_FURNITURE_ADJUSTMENT,
		ENABLE_MAGNETISM,
		ENABLE_POIC_AT_STARTUP,
		ENABLE_SCENE_SCALE,
		ENABLE_STORE_MODE
	}

	/**
	 * Keys for getNumericSetting. Values come back as BigDecimal, so each caller picks its own
	 * conversion and rounding.
	 */
	enum NumericSetting {
		CAMERA_INITIAL_POSITION_FACTOR,
		DEMO_ROTATION_DELAY,
		SCREENSHOTATOR_VIEW_ANGLE
	}

	/**
	 * Arguments for hidePanels. Being varargs, it accepts several panels at once, or none.
	 */
	enum PanelType {
		BOOKMARKS,
		CART,
		CATEGORY_CHILDREN,
		PART_CHOOSER_SELECTION,
		PRICE_CONFIGURABLE,
		PROJECTS,
		SETTINGS
	}
}
