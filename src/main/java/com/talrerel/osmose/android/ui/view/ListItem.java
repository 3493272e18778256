/*
 * Declares a list row that is ordered against other rows and matched by primary key. It has a
 * position that can be set, actions for panel types, and loading, visibility and checked states.
 */
package com.talrerel.osmose.android.ui.view;

import com.talrerel.osmose.core.analytics.ApplicationConfig;

public interface ListItem extends Comparable<ListItem> {
    int getPosition();

    void setActions(ApplicationConfig.PanelType... panelTypes);

    boolean matches(Object primaryKey);

    void setPosition(int position);

    boolean isLoading();

    boolean isVisible();

    boolean isChecked();
}
