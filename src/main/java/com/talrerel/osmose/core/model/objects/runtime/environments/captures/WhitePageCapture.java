package com.talrerel.osmose.core.model.objects.runtime.environments.captures;

import com.google.common.base.Optional;

import java.util.Date;

/**
 * A photo of a white page, with the camera it was taken with and the page found in it.
 */
public class WhitePageCapture extends BaseCapture {

    private String detectedPage;

    public WhitePageCapture(long id, Optional<Date> date) {
        super(id, date);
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
