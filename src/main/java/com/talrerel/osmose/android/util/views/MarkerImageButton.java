/*
 * Tints an image button's background according to an AR tracking state. Two colours, idle and
 * active, can be read from layout attributes, with light and dark grey as defaults. Each
 * constructor reads them and then applies the tint for the current state, so the button is tinted
 * as soon as it is built.
 */
package com.talrerel.osmose.android.util.views;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.AttributeSet;

import com.talrerel.osmose.android.styles.StyleableIds;
import com.talrerel.osmose.ar.core.tracking.ArState;

public class MarkerImageButton extends TalrerelImageButton {

    /**
     * Starts as searching, which setState tints with the idle colour.
     */
    private ArState state = ArState.AR_SEARCHING;

    private int idleTint = Color.LTGRAY;
    private int activeTint = Color.DKGRAY;

    public MarkerImageButton(Context context) {
        super(context);
        readAttributes(null);
    }

    public MarkerImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(attrs);
    }

    public MarkerImageButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        readAttributes(attrs);
    }

    private void readAttributes(AttributeSet attrs) {
        if (attrs != null) {
            TypedArray a =
                    getContext()
                            .getTheme()
                            .obtainStyledAttributes(
                                    attrs, StyleableIds.MarkerImageButton, 0, 0);
            try {

                // Index 1 of the styleable holds the active colour and index 0 the idle one.
                activeTint = a.getColor(1, Color.DKGRAY);
                idleTint = a.getColor(0, Color.LTGRAY);

            } finally {
                a.recycle();
            }
        }
        // Runs even without attributes, so the default tints are applied.
        setState(state);
    }

    public void setState(ArState state) {
        this.state = state;
        switch (this.state) {
            // Only the initializing and following states use the active tint; every other state
            // falls to the idle one.
            case AR_INITIALIZING:
            case AR_FOLLOWING:
                setBackgroundTint(ColorStateList.valueOf(activeTint));
                break;
            default:
                setBackgroundTint(ColorStateList.valueOf(idleTint));
                break;
        }
        invalidate();
    }
}
