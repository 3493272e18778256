package com.talrerel.vision.detection.page;

import boofcv.alg.geo.WorldToCameraToPixel;

/**
 * The camera of the photo, posed from the page corners (WhitePageLibrary.setPoints).
 */
public final class PageCamera {

    /**
     * Projects a point of the page's world (millimetres, page centre at the origin, y up) into the
     * photo; null until a pose is computed.
     */
    public WorldToCameraToPixel projection;

    public final CameraFrame frame = new CameraFrame();
}
