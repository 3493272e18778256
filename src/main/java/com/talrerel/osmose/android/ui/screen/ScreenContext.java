package com.talrerel.osmose.android.ui.screen;

import com.talrerel.osmose.android.contracts.content.ContentListener;
import com.talrerel.osmose.android.navigation.NavigationContent;

/**
 * The screen a project navigation stack belongs to: told each project content the stack shows.
 */
public interface ScreenContext extends ContentListener<NavigationContent> {
}
