package com.talrerel.osmose.android.ui.screen;

/**
 * A screen whose items (of type ITEM) the user searches through its search form.
 */
public interface Searchable<ITEM> {
}
