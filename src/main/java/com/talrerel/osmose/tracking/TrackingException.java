package com.talrerel.osmose.tracking;

/**
 * A failure of the camera tracker. Codes: 0 init, 2 trackers, 3 tracker data, 6 camera, 7 focus.
 */
public final class TrackingException extends Exception
{
    public final int code;

    public TrackingException(int code, String message)
    {
        super(message);
        this.code = code;
    }
}
