/*
 * Runnable built by create that first rewrites a capture mask's text and image from MaskData and
 * then persists the mask through the manager's CaptureDao; the DAO calls receive only the capture,
 * so the mask given should be that capture's own.
 */
package com.talrerel.osmose.core.capture.persistence;

import com.google.common.base.Optional;
import com.google.common.collect.Sets;
import com.talrerel.osmose.core.utils.geometry.MaskData;
import com.talrerel.osmose.core.model.objects.runtime.environments.captures.BaseCapture;

import java.util.List;

/**
 * Refreshes a mask from MaskData and persists it: the mask row is deleted when the mask is
 * invalid, inserted when it has no id yet, and updated otherwise.
 */
public final class MaskSaveTask implements Runnable {

    private final CaptureManager manager;
    private final MaskData data;
    private final BaseCapture.Mask mask;
    private final BaseCapture capture;

    private MaskSaveTask(
            CaptureManager manager, BaseCapture.Mask mask, MaskData data, BaseCapture capture) {
        this.manager = manager;
        this.mask = mask;
        this.data = data;
        this.capture = capture;
    }

    public static Runnable create(
            CaptureManager manager, BaseCapture.Mask mask, MaskData data, BaseCapture capture) {
        return new MaskSaveTask(manager, mask, data, capture);
    }

    @Override
    public void run() {
        mask.cleanMask();

        // Text that is null or empty leaves maskAsString absent.
        mask.maskAsString = data.text != null && !data.text.isEmpty() ? Optional.of(data.text) : Optional.<String>absent();
        // maskAsImage ends up present exactly when data.image is non-null, whatever the text.
        mask.maskAsImage = mask.maskAsString == null || data.image == null ? Optional.absent() : Optional.of(data.image);

        if (!mask.isValid()) {
            manager.captureDao().deleteMasks(capture.type(), capture.id());
        } else {
            if (mask.id() <= 0) {
                // insertMasks is given a one-capture set, so the new id is the first and only
                // entry of the returned list.
                final List<Long> id = manager.captureDao().insertMasks(capture.type(), Sets.newHashSet(capture));
                mask.setId(id.get(0));
            } else {
                manager.captureDao().updateMask(capture);
            }
        }
    }
}
