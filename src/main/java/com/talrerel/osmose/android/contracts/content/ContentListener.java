package com.talrerel.osmose.android.contracts.content;

/**
 * Told when a navigation stack shows an item, with the transition (ViewUtils.Transition, or 0 for
 * the first screen); keepsStack tells whether the stack may be kept instead of popped to root.
 */
public interface ContentListener<ITEM> {
    void onContentChanged(ITEM item, int transition);

    boolean keepsStack();
}
