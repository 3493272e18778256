package com.talrerel.osmose.android.util.video;

import java.io.Serializable;

/**
 * The video a VideoFragment plays, passed in its arguments.
 */
final class VideoSource implements Serializable {

    final String url;

    VideoSource(final String url) {
        this.url = url;
    }
}
