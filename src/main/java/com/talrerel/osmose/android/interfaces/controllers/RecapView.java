package com.talrerel.osmose.android.interfaces.controllers;

/** A screen showing the recap: told by the recap controller when its content changes. */
public interface RecapView {
    void updateLayout();

    void updatePrice();

    void onSelectionChanged(boolean clear);

    RecapSender getSender();
}
