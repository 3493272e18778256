package com.talrerel.osmose.android.util;

import android.view.View;

/**
 * Slides a button up from below a list (the list keeps room for it while it is shown) and back
 * down.
 */
public final class ButtonSlider {

    private final View list;
    private final View button;
    private final int listPadding;

    public ButtonSlider(final View list, final View button) {
        this.list = list;
        this.button = button;
        this.listPadding = list == null ? 0 : list.getPaddingBottom();
    }

    public void show() {
        button.animate().cancel();
        button.animate().translationY(0f).start();
        if (list != null) {
            list.setPadding(list.getPaddingLeft(), list.getPaddingTop(), list.getPaddingRight(), listPadding + button.getHeight());
        }
    }

    public void hide() {
        button.animate().cancel();
        button.animate().translationY(button.getHeight()).start();
        if (list != null) {
            list.setPadding(list.getPaddingLeft(), list.getPaddingTop(), list.getPaddingRight(), listPadding);
        }
    }
}
