package com.talrerel.osmose.core.model.objects.runtime.environments.captures;

import com.google.common.base.Optional;

import com.talrerel.osmose.core.e.geometry.Opening;

import java.util.Date;

/**
 * A photo of a white page, with the camera it was taken with and the page found in it.
 */
public class WhitePageCapture extends BaseCapture {

    private String detectedPage;

    public WhitePageCapture(long id, Optional<Date> date) {
        super(id, date);
    }

    /**
     * A new capture, dated now, from the opening the factory saves under a new capture file name: as for
     * {@link UserCapture#from}, with the detected page in its name and the focal length and sensor
     * size in its minimum and maximum sizes.
     */
    public static WhitePageCapture from(Opening.OpeningFactory<Opening> factory) {
        final Opening opening = factory.create(captureFileName());
        final WhitePageCapture capture = new WhitePageCapture(-1, Optional.of(new Date()));
        capture.fillFrom(opening);
        capture.detectedPage = opening.name;
        if (opening.minSize.isPresent()) {
            capture.setFocalLength(opening.minSize.get());
        }
        if (opening.maxSize.isPresent()) {
            capture.setSensorSize(opening.maxSize.get());
        }
        return capture;
    }

    public WhitePageCapture copy() {
        final WhitePageCapture copy = new WhitePageCapture(id(), date());
        copyIn(copy);
        copy.detectedPage = detectedPage;
        return copy;
    }

    @Override
    public CaptureType type() {
        return CaptureType.WHITEPAGE;
    }

    /** The page's corners found in the photo, as stored text. */
    public String detectedPage() {
        return detectedPage;
    }

    public void setDetectedPage(String detectedPage) {
        this.detectedPage = detectedPage;
    }
}
