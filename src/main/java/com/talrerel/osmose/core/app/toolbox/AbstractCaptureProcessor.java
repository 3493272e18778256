/*
 * Base for tools that run a native correction on a capture's photo, preview the output and then
 * commit or discard it. setCapture takes a working copy of the capture. process runs
 * applyNativeCorrection on a computation thread into a temporary file, then notifies listeners on
 * the UI scheduler. save writes the chosen file into the capture and updates the project, while
 * reset and revertToOriginal discard the work. storeState and restoreOptionalState persist the
 * temporary file, the revert flag and the working capture under keys the subclass supplies. attach
 * must come before setCapture and refresh, which read owner without a null check.
 */
package com.talrerel.osmose.core.app.toolbox;

import com.talrerel.osmose.core.controller.ui.configurator.state.StateKey;
import com.google.common.base.Optional;
import com.talrerel.osmose.core.app.error.ErrorReport;
import com.talrerel.osmose.core.app.exceptions.NativeCorrectionException;
import com.talrerel.osmose.core.analytics.ApplicationController;
import com.talrerel.osmose.core.files.FileCache;
import com.talrerel.osmose.core.model.application.Model;
import com.talrerel.osmose.core.model.enums.application.Strings;
import com.talrerel.osmose.core.model.enums.enums_3d.Mode3d;
import com.talrerel.osmose.core.model.objects.runtime.environments.captures.BaseCapture;
import com.talrerel.osmose.core.model.objects.runtime.environments.captures.UserCapture;
import com.talrerel.osmose.core.model.objects.runtime.environments.captures.WhitePageCapture;
import com.talrerel.osmose.visualization.gdxengine.command2.EngineCommands;

import io.reactivex.Completable;
import io.reactivex.functions.Action;
import io.reactivex.schedulers.Schedulers;
import java.io.File;
import java.io.Serializable;
import java.util.Map;

public abstract class AbstractCaptureProcessor implements CaptureProcessor {

	/**
	 * Set by attach and cleared by release; process, revertToOriginal and save do their main work
	 * only while it is non-null.
	 */
	protected ProjectPresenter owner;
	/**
	 * Output of the last successful correction; clearState and revertToOriginal delete it from
	 * disk.
	 */
	private Optional< File > cachedFile = Optional.absent();
	/**
	 * When true, currentFile serves the original photo, and save commits it with no temporary file
	 * to remove.
	 */
	private boolean fromOriginal;
	protected Optional< ? extends BaseCapture > capture = Optional.absent();

	final void attach( final ProjectPresenter owner ) {
		this.owner = owner;
	}

	/**
	 * The file and capture are written only when present, the flag always, so a later restore
	 * reads null for a missing key and fromNullable turns it back into absent.
	 */
	final void storeState( final Map< Enum, Serializable > pendingState ) {
		if (cachedFile.isPresent()) {
			pendingState.put( fileKey(), cachedFile.get() );
		}
		pendingState.put( resetFlagKey(), fromOriginal );
		if (capture.isPresent()) {
			pendingState.put( captureKey(), capture.get() );
		}
	}

	/**
	 * An absent map leaves the current state untouched.
	 */
	final void restoreOptionalState( final Optional< Map< Enum, Serializable > > persistedState ) {
		if (persistedState.isPresent()) {
			cachedFile = Optional.fromNullable( ((File) persistedState.get().get( fileKey() )) );
			fromOriginal = ((boolean) persistedState.get().get( resetFlagKey() ));
			capture = Optional.fromNullable( ((BaseCapture) persistedState.get().get( captureKey() )) );
		}
	}

	final void release() {
		clearState();
		owner = null;
	}

	private void clearState() {
		capture = Optional.absent();
		if (cachedFile.isPresent()) {
			cachedFile.get().delete();
		}
		cachedFile = Optional.absent();
		fromOriginal = false;
	}

	final void refresh() {
		if (owner.projectState.mode == mode()) {
			notifyListeners();
		}
	}

	@Override
	public final void setCapture(
			final BaseCapture capture
	) {
		// Clearing first deletes any earlier cached file. The tool then works on a fresh
		// capture of the same kind filled through copyIn.
		clearState();
		// Only a WhitePageCapture is duplicated with copy(); any other kind of capture gets a new
		// UserCapture as its target.
		this.capture = Optional.of( capture instanceof WhitePageCapture ? ((WhitePageCapture) capture).copy() : new UserCapture() );
		capture.copyIn( this.capture.get() );
		if (owner.projectState.mode == mode()) {
			notifyListeners();
		}
	}

	@Override
	public final void process() {
		final Optional< File > current = currentFile();
		if (this.owner != null
			&& current.isPresent()) {
			final String currentPhotoPath = current.get().getAbsolutePath();
			// The correction reads the current file but names its output after the original photo
			// when one is known, so a second pass reads the previous output yet is named from the
			// original.
			final Optional< String > newPhotoPathOptional = Optional.of( UserCapture.temporaryCapturePath(
					this.capture.isPresent() && this.capture.get().getOriginalPhoto().isPresent()
							? this.capture.get().getOriginalPhoto().get()
							: current.get().getAbsolutePath()
			) );
			final AbstractCaptureProcessor self = this;
			// A request made while the dialogs are busy or the engine is not ready is dropped
			// without feedback.
			if ( !owner.dialogs.isBusy()
				 && EngineCommands.isEngineReady()) {
				// Both the success handler and the error handler call releaseStates, closing what
				// startProcessing opened.
				owner.dialogs.startProcessing();
				owner.subscriptions.track(
						ProcessingStep.NATIVE_PROCESSING,
						Completable
								.fromAction( (Action) () -> {
									final String temporaryPath = newPhotoPathOptional.get();
									self.capture.get();
									// A false result becomes an exception so that it reaches the
									// error handler; the fields below then stay as they were,
									// keeping the previous preview.
									if ( !applyNativeCorrection( currentPhotoPath, temporaryPath )) {
										throw new NativeCorrectionException( "Native implementation returned false" );
									}
									self.fromOriginal = false;
									self.cachedFile = Optional.of( new File( newPhotoPathOptional.get() ) );
								} )
								.subscribeOn( Schedulers.computation() )
								.observeOn( ApplicationController.getSettings().uiScheduler() )
								.subscribe(
										() -> {
											// Runs on the UI scheduler, where listeners get the
											// new output through currentFile.
											self.notifyListeners();
											self.owner.dialogs.releaseStates();
										},
										(error) -> {
											ApplicationController.getSettings().reportError(
													ErrorReport.forUserMessage( new NativeCorrectionException(
															Model.instance().text( Strings.ERROR_EXPOSURE_CORRECTION ),
															error
													) )
															.withProject( self.owner.projectState.current )
															.report
											);
											self.owner.dialogs.releaseStates();
										}
								)
				);
			}
		}
	}

	protected abstract boolean applyNativeCorrection(
			String currentPhotoPath,
			String newPhotoPath
	);

	abstract StateKey fileKey();

	abstract StateKey resetFlagKey();

	abstract StateKey captureKey();

	protected abstract Mode3d mode();

	@Override
	public final void reset() {
		// applyMode must run before clearState, because it reads the capture that clearState
		// empties.
		applyMode();
		clearState();
		notifyListeners();
	}

	protected abstract void applyMode();

	@Override
	public final void revertToOriginal() {
		// The working capture is kept and only the temporary file goes, so currentFile now returns
		// the original photo.
		fromOriginal = true;
		if (cachedFile.isPresent()) {
			cachedFile.get().delete();
			cachedFile = Optional.absent();
		}
		if (owner != null) {
			notifyListeners();
		}
	}

	protected abstract void notifyListeners();

	@Override
	public final void save() {
		if (owner != null) {
			if (capture.isPresent()) {
				// Commits only when reverting or when the temporary file still exists on disk;
				// otherwise only applyMode runs.
				if (fromOriginal
					|| (cachedFile.isPresent() && cachedFile.get().exists())) {
					final Optional< String > needToRemove;
					if (fromOriginal) {
						needToRemove = Optional.absent();
					} else {
						if (cachedFile.isPresent()) {
							needToRemove = Optional.of( cachedFile.get().getAbsolutePath() );
						} else {
							needToRemove = Optional.absent();
						}
						// Dropping the reference here keeps clearState below from deleting the
						// file that updateUniqueFile receives as needToRemove.
						cachedFile = Optional.absent();
					}
					// The target name comes from the original photo when present, else from the
					// file that currentFile resolves.
					final String photoPath = UserCapture.correctedCapturePath(
							(
									this.capture.isPresent() && this.capture.get().getOriginalPhoto().isPresent()
											? this.capture.get().getOriginalPhoto().get()
											: this.currentFile().get().getAbsolutePath()
							)
					);
					capture
							.get()
							.setPhoto( Model
									.files()
									.updateUniqueFile(
											capture.get().getPhoto(),
											needToRemove,
											photoPath
									) );
					owner.projectState.updateCapture( capture.get() );
				}
				applyMode();
			}
		}
		// Runs on every path, including a missing owner or capture, so save always ends with empty
		// state.
		clearState();
		notifyListeners();
	}

	/**
	 * Order of preference: the original photo while reverting, then the temporary file if it still
	 * exists, then the capture's photo, then its original photo. For example, a temporary file
	 * removed from disk falls back to the capture's photo. The revert branch needs a capture to be
	 * present.
	 */
	protected final Optional< File > currentFile() {
		final Optional< File > result;
		if (fromOriginal) {
			result = FileCache.existingFile( capture.get().getOriginalPhoto() );
		} else if (cachedFile.isPresent()
				   && cachedFile.get().exists()) {
			result = cachedFile;
		} else if (capture.isPresent()) {
			if (this.capture.get().getPhoto().isPresent()) {
				result = FileCache.existingFile( capture.get().getPhoto() );
			} else if (this.capture.get().getOriginalPhoto().isPresent()) {
				result = FileCache.existingFile( capture.get().getOriginalPhoto() );
			} else {
				result = Optional.absent();
			}
		} else {
			result = Optional.absent();
		}
		return result;
	}

	private enum ProcessingStep {
		NATIVE_PROCESSING,
	}
}
