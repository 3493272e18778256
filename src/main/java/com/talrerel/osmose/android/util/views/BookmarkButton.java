/*
 * Button that shows the bookmarked state through View's selected state. A selector in the layout
 * can then draw both states without further code.
 */
package com.talrerel.osmose.android.util.views;

import android.content.Context;
import android.support.v7.widget.AppCompatButton;
import android.util.AttributeSet;

/**
 * The datasheet's bookmark button: selected while the furniture is bookmarked.
 */
public class BookmarkButton extends AppCompatButton {

    public BookmarkButton(final Context context) {
        super(context);
    }

    public BookmarkButton(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public void setBookmarked(final boolean bookmarked) {
        setSelected(bookmarked);
    }
}
