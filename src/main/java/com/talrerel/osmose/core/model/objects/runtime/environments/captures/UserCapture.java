package com.talrerel.osmose.core.model.objects.runtime.environments.captures;

import com.google.common.base.Optional;

import java.util.Date;

/** A photo the user took of a room. */
public class UserCapture extends BaseCapture {

    public UserCapture(long id, Optional<Date> date) {
        super(id, date);
    }

    @Override
    public CaptureType type() {
        return CaptureType.USER;
    }
}
