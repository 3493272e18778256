package com.talrerel.osmose.core.controllers.loading;

import com.google.common.base.Optional;
import com.talrerel.osmose.core.app.state.ProjectState;
import com.talrerel.osmose.core.model.objects.runtime.Configuration;
import com.talrerel.osmose.core.model.objects.runtime.PartChooserItem;

/**
 * Where the part chooser's entries being applied to a configuration are: downloading their files,
 * then loading in the 3D view (the project state's pending updates).
 */
public final class LoadingTracker {

    public enum Step {
        DOWNLOADING,
        LOADING_IN_3D,
        DONE,
        ERROR
    }

    public static final class Status {
        public final Step step;
        public final long bytesToDownload;

        Status(final Step step, final long bytesToDownload) {
            this.step = step;
            this.bytesToDownload = bytesToDownload;
        }
    }

    private final ProjectState state;

    public LoadingTracker(final ProjectState state) {
        this.state = state;
    }

    /** Absent when the entry is not being applied to the configuration. */
    public Optional<Status> statusOf(final Configuration configuration, final PartChooserItem item) {
        final ProjectState.PendingUpdate update =
                state.pendingUpdates.get(ProjectState.PendingUpdate.key(configuration.instanceId(), item));
        if (update == null) {
            return Optional.absent();
        }
        final long left = Math.max(0L, update.total - update.loaded);
        return Optional.of(new Status(left > 0 ? Step.DOWNLOADING : Step.LOADING_IN_3D, left));
    }
}
