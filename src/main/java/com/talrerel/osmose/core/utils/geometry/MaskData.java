package com.talrerel.osmose.core.utils.geometry;

/** A drawn mask: its outline as text and the path of its image file. */
public final class MaskData {

    public final String text;
    public final String image;

    public MaskData(String text, String image) {
        this.text = text;
        this.image = image;
    }
}
