/*
 * Shared instance passed by loadUserCaptures to loadCaptures, turning a row id and a parsed update
 * date into a UserCapture.
 */
package com.talrerel.osmose.core.capture.persistence;

import com.google.common.base.Optional;
import com.talrerel.osmose.core.e.function.BiFunction;
import com.talrerel.osmose.core.model.objects.runtime.environments.captures.UserCapture;

final class UserCaptureFactory implements BiFunction {

    private static final UserCaptureFactory INSTANCE = new UserCaptureFactory();

    private UserCaptureFactory() {}

    public static BiFunction instance() {
        return INSTANCE;
    }

    @Override
    public Object apply(Object primary, Object secondary) {
        // The first argument must be a non-null Long, or the unboxing cast throws.
        return new UserCapture((long) primary, (Optional) secondary);
    }
}
