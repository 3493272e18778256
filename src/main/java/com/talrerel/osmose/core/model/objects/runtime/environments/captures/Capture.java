package com.talrerel.osmose.core.model.objects.runtime.environments.captures;

import com.google.common.base.Optional;

/**
 * A photo a project is shown in: a user's or white page capture, or a room photo served with the
 * catalog.
 */
public interface Capture {

    /** The path of the photo file to show. */
    Optional<String> photoToDisplay();
}
