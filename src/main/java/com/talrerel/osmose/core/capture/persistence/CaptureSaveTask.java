/*
 * Wraps one capture and the CapturePart values to write as a Runnable, which
 * CaptureManager.updateCaptureInBackground hands to the database's execute for a background
 * update.
 */
package com.talrerel.osmose.core.capture.persistence;

import com.talrerel.osmose.core.model.objects.runtime.environments.captures.BaseCapture;

final class CaptureSaveTask implements Runnable {

    private final CaptureManager manager;
    private final BaseCapture capture;
    private final CaptureManager.CapturePart[] parts;

    private CaptureSaveTask(
            CaptureManager manager, BaseCapture capture, CaptureManager.CapturePart[] parts) {
        this.manager = manager;
        this.capture = capture;
        this.parts = parts;
    }

    public static Runnable create(
            CaptureManager manager, BaseCapture capture, CaptureManager.CapturePart[] parts) {
        return new CaptureSaveTask(manager, capture, parts);
    }

    @Override
    public void run() {
        // A negative id makes the run do nothing; ids of 0 and above are written.
        if (capture.id() > -1L) {
            manager.captureDao().updateCaptureFields(capture, parts);
        }
    }
}
