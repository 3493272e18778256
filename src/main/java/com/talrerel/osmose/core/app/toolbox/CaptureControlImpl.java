/*
 * Sends capture requests to the engine, lets them through only when the mode or AR tracking is
 * ready, and exposes the exposure and white-page processors. requestCapture moves captureState
 * from NO_CURRENT_CAPTURE to WAITING_FOR_RESULT, shows a busy state and asks EngineCommands for a
 * capture. The static onCaptureResult and onCaptureError receive the instance and finish the
 * request. refreshArState derives inactive from arReady and arFollowing, and updateListeners tells
 * capture listeners whether a capture may start. owner must be set before any method runs, since
 * it is read without a null check.
 */
package com.talrerel.osmose.core.app.toolbox;

import com.google.common.base.Optional;
import com.talrerel.osmose.core.configurator.ScreenshotStateTracker;
import com.talrerel.osmose.core.app.error.ErrorReport;
import com.talrerel.osmose.core.app.exceptions.UserMessageException;
import com.talrerel.osmose.core.configurator2.GdxConverter;
import com.talrerel.osmose.core.app.listeners.ProjectListener;
import com.talrerel.osmose.core.app.listeners.ViewListener;
import com.talrerel.osmose.core.analytics.ApplicationController;
import com.talrerel.osmose.core.model.application.Model;
import com.talrerel.osmose.core.model.enums.application.Strings;
import com.talrerel.osmose.core.model.objects.runtime.environments.captures.UserCapture;
import com.talrerel.osmose.core.util.callbacks.Callback;
import com.talrerel.osmose.visualization.gdxengine.command2.EngineCommands;
import com.talrerel.osmose.visualization.gdxengine.interfaces.SceneObserver;

public final class CaptureControlImpl implements CaptureControl {

	ProjectPresenter owner;
	/**
	 * Only one of the two conditions for allowing a capture; the other is that no capture is
	 * pending.
	 */
	boolean captureAllowed;
	final ExposureCaptureProcessor exposureProcessor = new ExposureCaptureProcessor();
	final WhitePageDetector standardProcessor = new WhitePageDetector();
	CaptureState captureState = CaptureState.NO_CURRENT_CAPTURE;
	/**
	 * Starts true, so requests and listener updates are ignored until something clears it. A
	 * pending capture's result that arrives meanwhile is dropped, but frees the dialogs.
	 */
	boolean inactive = true;
	/** Whether the mode's capture is ready without AR tracking (every mode but AR). */
	boolean arReady;
	/** Whether the AR tracker follows the scene. */
	boolean arFollowing;

	/**
	 * When active, a waiting capture is applied to the current project, and the callback releases
	 * the dialogs and informs project listeners; a result in any other state is reported as an
	 * IllegalStateException. In both cases the state returns to NO_CURRENT_CAPTURE and listeners
	 * are updated.
	 */
	static void onCaptureResult(
			final CaptureControlImpl control,
			final UserCapture capture
	) {
		final ScreenshotStateTracker dialogs = control.owner.dialogs;
		final Callback releaseDialogs = dialogs::releaseStates;
		if (!control.inactive) {
			switch (control.captureState) {
				case WAITING_FOR_RESULT:
					ApplicationController.getProductService().applyCapture(
							ApplicationController.getConfigurationService().getProjectState().current,
							capture,
							project -> {
								if (releaseDialogs != null) {
									releaseDialogs.invoke();
								}
								for (final ProjectListener listener : control.owner.listeners.projectListeners) {
									listener.onProjectUpdated( project );
								}
							}
					);
					break;
				default:
					ApplicationController.getSettings().reportError(
							ErrorReport.forException( new IllegalStateException( "onResult called when capture state = "
									+ control.captureState.toString() ) ).report
					);
					releaseDialogs.invoke();
					break;
			}
			// Reset here regardless of when the applyCapture callback runs.
			control.captureState = CaptureState.NO_CURRENT_CAPTURE;
			control.updateListeners();
		} else if (control.captureState == CaptureState.WAITING_FOR_RESULT) {
			// Tracking was lost while the capture was pending: the result is dropped, and the
			// dialogs and the capture state are freed for the next request.
			releaseDialogs.invoke();
			control.captureState = CaptureState.NO_CURRENT_CAPTURE;
		}
	}

	/**
	 * Reports a localized capture error for the current project and frees the dialogs;
	 * captureState and listeners are not touched here.
	 */
	static void onCaptureError(
			final CaptureControlImpl control,
			final Throwable error
	) {
		ApplicationController.getSettings().reportError(
				ErrorReport.forUserMessage( new UserMessageException( Model.instance()
						.text( Strings.ERROR_CAPTURE_CREATION ) ) )
						.withProject( control.owner.projectState.current )
						.report
		);
		control.owner.dialogs.releaseStates();
	}

	/**
	 * Reported with neither a user message nor a project.
	 */
	static void reportEngineError(
			final Exception error
	) {
		ApplicationController.getSettings().reportError( ErrorReport.forException( error ).report );
	}

	public void requestCapture() {
		// Read before the guard; a second request while one is pending starts nothing but still
		// updates listeners.
		final boolean noCapture = captureState.equals( CaptureState.NO_CURRENT_CAPTURE );

		// While inactive or busy, the call does nothing at all.
		if (!inactive && !owner.dialogs.isBusy()) {
			if (noCapture) {
				captureState = CaptureState.WAITING_FOR_RESULT;
				final ScreenshotStateTracker dialogs = owner.dialogs;
				// Only when incrementState returns true are earlier CAPTURE states cleared, the
				// busy indicator shown and CAPTURE marked active.
				if (dialogs.incrementState( ScreenshotStateTracker.BusyReason.CAPTURE )) {
					dialogs.clearStates( ScreenshotStateTracker.BusyReason.CAPTURE );
					ApplicationController.getSettings().showBusy(
							ScreenshotStateTracker.BusyReason.CAPTURE,
							Optional.absent(),
							dialogs.isModelLoaded()
					);
					dialogs.activeStates.add( ScreenshotStateTracker.BusyReason.CAPTURE );
				}
				// On failure the state returns to NO_CURRENT_CAPTURE, so a new request can start
				// once the dialogs are released.
				EngineCommands.capture( error -> {
					ApplicationController.getSettings().reportError(
							ErrorReport.forUserMessage( new UserMessageException( Model.instance()
									.text( Strings.ERROR_CAPTURE_CREATION ) ) )
									.withProject( owner.projectState.current )
									.report
					);
					owner.dialogs.releaseStates();
					captureState = CaptureState.NO_CURRENT_CAPTURE;
					updateListeners();
				} );
			}
			// With captureState now WAITING_FOR_RESULT, listeners receive false.
			updateListeners();
		}
	}

	/**
	 * Captures are taken once the mode is ready or AR tracking follows; listeners hear of it.
	 */
	final void refreshArState() {
		// For example, arReady false and arFollowing true give inactive false, so requests are
		// accepted.
		inactive = !(arReady || arFollowing);
		updateListeners();
	}

	final void updateListeners() {
		// Nothing is sent while inactive, so listeners keep the last value they received.
		if (!inactive) {
			final boolean noCurrentCapture = captureState.equals( CaptureState.NO_CURRENT_CAPTURE );
			final boolean allowed = noCurrentCapture && captureAllowed;
			for (final ViewListener listener : owner.listeners.captureListeners) {
				listener.onCaptureAllowedChanged( allowed );
			}
		}
	}

	@Override
	public void validateVerticality() {
		// Ignored while busy or before the engine is ready.
		if ( !owner.dialogs.isBusy()
			 && EngineCommands.isEngineReady()) {
			owner.dialogs.startSaving();
			EngineCommands.refreshView();
		}
	}

	@Override
	public void resetVerticality() {
		final Optional< UserCapture > firstCapture = owner.projectState
				.current.project
				.environment()
				.userCaptures()
				.capture();
		if (firstCapture.isPresent()) {
			final UserCapture capture = firstCapture.get();
			// The camera is reset even when the engine is not ready or the mode shows no capture;
			// only the push to the engine is skipped then.
			capture.resetToOriginalCamera();
			if ( EngineCommands.isEngineReady()
				 && owner.projectState.mode.displayCapture()) {
				final SceneObserver photoCamera = new SceneObserver();
				photoCamera.position = GdxConverter.toVector3( capture.getCameraPosition() );
				photoCamera.direction = GdxConverter.toVector3( capture.getCameraDirection() );
				photoCamera.up = GdxConverter.toVector3( capture.getCameraUp() );
				// Cast to float for SceneObserver.
				photoCamera.fieldOfView = (float) capture.getFov();
				EngineCommands.setCameraParams( ExceptionForwarder.instance(), photoCamera );
			}
		}
	}

	@Override
	public void validateMask() {
		// Same guard as validateVerticality, after which the view is fitted to the screen.
		if ( !owner.dialogs.isBusy()
			 && EngineCommands.isEngineReady()) {
			owner.dialogs.startSaving();
			EngineCommands.fitToScreen();
		}
	}

	@Override
	public CaptureProcessor getExposureProcessor() {
		return exposureProcessor;
	}

	@Override
	public WhitePageView getStandardProcessor() {
		return standardProcessor;
	}
}
