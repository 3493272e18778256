package com.talrerel.vision.detection.page;

import com.talrerel.vision.geometry.Point2;

/**
 * Where the camera stood when the photo was taken, in the page's world: its position, the
 * direction it looked in and its up direction.
 */
public final class CameraFrame {

    public final Point2 position = new Point2();
    public final Point2 direction = new Point2();
    public final Point2 up = new Point2();
}
